/*
 * Cordova plugin that offers two actions to the web page. fetch runs on the Cordova thread pool:
 * it downloads a zip from the given URL, streams the entries into remote_app/<version>/ under the
 * app's data directory, and answers with a file URL to that directory's index.html. load runs on
 * the UI thread and only answers with the directory path for a version, without checking that it
 * exists. Both report failures through the callback context.
 */
package com.ralritia.plugin.loadapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public class LoadAppPlugin extends CordovaPlugin {

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		// Returning false for any other action tells Cordova that the action isn't handled.
		if(action.equals("load")){
			
			this.cordova.getActivity().runOnUiThread(new Runnable() {
		          public void run() {
		        	  load(args, callbackContext);
		          }
		     });
			
		}else if(action.equals("fetch")){
			// The download blocks, so it runs on the thread pool instead of the UI thread.
			this.cordova.getThreadPool().execute(new Runnable() {
		          public void run() {
		        	  fetch(args, callbackContext);
		          }
		     });
		}else{
			result = false;
		}
		return result;
	}

	private void fetch(JSONArray param, CallbackContext callbackContext){
		try {
			// args are [url, version], and version becomes a path segment; e.g. 2 gives
			// .../remote_app/2/.
			String url = param.getString(0);
			String version = param.getString(1);
			String path = "/data/data/" + this.cordova.getActivity().getPackageName() + "/remote_app" + "/"+version+"/";
			File fp = new File(path);
			if(!fp.exists()){
				fp.mkdirs();
			}
			boolean res = fetchApp(url, path);
			if(res){
				PluginResult pRes = new PluginResult(PluginResult.Status.OK, "file://" + path + "index.html");
				callbackContext.sendPluginResult(pRes);
			}else{
				callbackContext.error("fetch failed: " + url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	private void load(JSONArray param, CallbackContext callbackContext){
		try {
			// args are [version]; the path is returned whether or not fetch has filled it.
			String version = param.getString(0);
			String path = "/data/data/" + this.cordova.getActivity().getPackageName() 
			        + "/remote_app" + "/"+version+"/";
			PluginResult res = new PluginResult(PluginResult.Status.OK, path);
			callbackContext.sendPluginResult(res);
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		}
	}

	/* 远程下zip更新包，并解压到指定目录 */
	private boolean fetchApp(String uri, String path) throws JSONException {
		HttpURLConnection http = null;
		URL url;
		boolean ok = false;
		try {
			url = new URL(uri);
			http = (HttpURLConnection) url.openConnection();
			http.setDoInput(true);
			http.setDoOutput(false);
			// The response body is read directly as a zip stream; an IOException while connecting
			// or reading makes fetchApp return false.
			ZipInputStream data = new ZipInputStream(http.getInputStream());
			ok = saveAndVerify(data, path);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Writes each entry under path. Returns false at the first entry that lies outside path or
	 * can't be replaced, and on any exception; returns true only after the last entry. Files
	 * already written are kept on failure, and the stream is closed in every case.
	 */
	private boolean saveAndVerify(ZipInputStream data, String path) throws IOException {
		boolean ok = false;
		try {
			// 文件存储的路径名
			String filename;
			ZipEntry ze = null;
			while ((ze = data.getNextEntry()) != null) {
				filename = ze.getName();
				File output = new File(path + filename);
				System.out.println(filename);
				if (!isWithin(new File(path), output)) {
					return ok;
				}
				if (filename.endsWith("/")) {
					output.mkdirs();
					continue;
				}

				// 如果output文件存在，则删除后覆盖
				if (output.exists()) {
					if (!output.delete()) {
						return ok;
					}
				}
				if (!output.createNewFile()) {
					return ok;
				}
				FileOutputStream out = new FileOutputStream(output);
				try {
					byte[] buffer = new byte[1024];
					// read returns -1 at the end of the current entry, so each file gets only its
					// own bytes; unlike the activity's extraction, contents are written without
					// XOR.
					int i = data.read(buffer);
					while (i != -1) {
						out.write(buffer, 0, i);
						i = data.read(buffer);
					}
				} finally {
					out.close();
				}
			}
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (data != null) {
				data.close();
			}
		}
		return ok;
	}

	/**
	 * Canonical paths resolve .. and links; the added separator keeps a sibling such as 2x from
	 * matching a base of 2.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

}
