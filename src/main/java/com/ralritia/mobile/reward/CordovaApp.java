/*
 * Starts the Cordova activity from a web root under the app's private data directory, named after
 * the installed version name. On the first run for a version, every asset listed in www/fileLists
 * is copied there, with .js and .html content XORed against the repeating secBytes key, and a copy
 * marker file records that the copy finished. Zip packages found in the zip directory are then
 * applied in ascending order of a number parsed from their names. Each one is extracted into www
 * with the same XOR step and deleted once it succeeds. Finally the index page is loaded and the
 * web roots of all other versions are removed.
 */
package com.ralritia.mobile.reward;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {
	/**
	 * Static and null until onCreate assigns it; encode reads it, so every copy or unzip must
	 * happen after that assignment.
	 */
	private static byte[] secBytes = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		secBytes = "!@#$%^&*ABCD12345".getBytes();
		String versionName = getVersionName();
		// basePath, webRoot, wwwPath and myLaunchUrl are derived here and read by the copy and
		// unzip helpers, so they must be set before those run; e.g. version 2.3.0 gives webRoot
		// basePath/reward/2.3.0/.
		basePath = "/data/data/"+getActivity().getPackageName();
		// load our web content
		webRoot = basePath +"/reward/"+ versionName+"/";
		wwwPath = webRoot + "www/";
		myLaunchUrl = "file://"+wwwPath+"index.html";
		
		// 若目标文件夹不存在，则新建文件夹
		File newFile = new File(wwwPath);
		if (!newFile.exists()) {
			newFile.mkdirs();
		}
		// The copy marker is written only after the whole asset list has been copied, so its
		// absence means this version's web root is empty or incomplete.
		File file = new File(webRoot+"copy");
		if(!file.exists()){
			copyAssetDirToFiles(getActivity());
		}
		
		String zipPath = "/data/data/"+getActivity().getPackageName()+"/zip/";
		File zip = new File(zipPath);
		// Packages are applied only once the base assets are in place; if the copy failed, they
		// stay for a later launch.
		if(zip.exists() && file.exists()){
			Map<Integer, String> fileNames = new HashMap<Integer, String>();
			List<Integer> versions = new ArrayList<Integer>();
			for(File f : zip.listFiles()){
				// Takes the third dot-separated part of the text after the first underscore, with
				// .zip removed; e.g. app_1.0.7.zip gives 7, which becomes the sort key. Two files
				// with the same number keep only the last one seen in the map.
				String name = f.getName().split("_")[1].replace(".zip", "").split("\\.")[2];
				int minVersion = Integer.parseInt(name);
				fileNames.put(minVersion, f.getName());
				versions.add(minVersion);
			}
			// Ascending order, so lower-numbered packages are extracted first and later ones
			// overwrite the files they share.
			Collections.sort(versions, new Comparator<Integer>(){
				@Override
				public int compare(Integer v1, Integer v2) {
					if(v1<v2){
						return -1;
					}
					if(v1>v2){
						return 1;
					}
					return 0;
				}
			});
			for(int version : versions){
				String fileName = fileNames.get(version);
				File zipFile = new File(zipPath+fileName);
				if(zipFile.exists()){
					// A package is deleted only when every entry was extracted; a failed one stays
					// and is tried again on the next launch.
					if(unzip(zipFile)){
						zipFile.delete();
					}
				}
			}
			// Clears the WebView cache after files may have been replaced, so that pages are
			// reread from disk.
			clearCache();
		}
		loadUrl(myLaunchUrl);
		File app = new File(basePath+"/reward");
		// Every entry under reward except the current version's directory is emptied and then
		// removed, so only one version's web root is kept.
		for(File f : app.listFiles()){
			if(!f.getName().equals(versionName)){
				delete(f);
				f.delete();
			}				
		}
	}
	
	/**
	 * Empties f recursively, removing each subdirectory after its contents because File.delete
	 * removes only empty directories; f itself is left for the caller to delete.
	 */
	private void delete(File f){
		for(File s : f.listFiles()){
			if(s.isDirectory()){
				 delete(s);
				 s.delete();
			 }else{
				 s.delete();
			 }
		}
	}
	
	/**
	 * Copy every asset listed in www/fileLists into the web root directory.
	 * 
	 * @param context
	 *            implementation context
	 */
	private void copyAssetDirToFiles(Context context) {
		BufferedReader reader = null;
		try {
			/* 列出所有的文件 */
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open("www/fileLists")));  
			// Each line is an asset path such as www/index.html, and the file is written to
			// webRoot plus that same path.
			String assetKey = reader.readLine();
			while (assetKey!=null) {
				copyAssetFileToFiles(context, assetKey);
				assetKey = reader.readLine();
			}
			// Reached only if no copy threw, so a failed copy leaves no marker and the next launch
			// copies everything again.
			File file = new File(webRoot+"copy");
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copy a file from assets into the web root directory.
	 * 
	 * @param context
	 *            implementation context
	 * @param filename
	 *            name of file to copy
	 * @throws IOException
	 */
	public void copyAssetFileToFiles(Context context, String filename) throws IOException {
		System.out.println("copy file:" + filename);
		// The whole asset is buffered because encode needs the complete byte array.
		ByteArrayOutputStream bios = new ByteArrayOutputStream();  // 输出到内存
		InputStream in = null;  // assets文件
		OutputStream out = null;
		try {
			in = context.getAssets().open(filename);
			byte[] data = new byte[512];
			int i = in.read(data);
			while (i != -1) {
				bios.write(data, 0, i);
				i = in.read(data);
			}
			data = bios.toByteArray();
			// 对最后数据再一次过异或
			if (filename.endsWith(".js")|| filename.endsWith(".html")) {
				data = encode(data);
			}
			// 最后输出到文件系统
			File of = new File(webRoot+filename);
			if (of.exists()) {
				of.delete();
			}
			if(!of.getParentFile().exists()){
				of.getParentFile().mkdirs();
			}
			if (of.createNewFile()) {
				out = new FileOutputStream(of);
				out.write(data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Rethrown so that copyAssetDirToFiles stops reading the list and skips writing the
			// copy marker.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally{
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	// 异或运算对字节的
	private static byte[] encode(byte[] src) {
		byte[] res = new byte[src.length];
		// j cycles through secBytes and wraps to 0 at its end, so with a key of n bytes, input
		// byte n uses key byte 0 again; because XOR is its own inverse, running encode twice
		// returns the input.
		for (int i = 0, j = 0; i < src.length; i++) {
			if (j >= secBytes.length) {
				j = 0;
			}
			res[i] = (byte) (src[i] ^ secBytes[j++]);
		}
		return res;
	}
	

	private String oldVersion = "1.0.1";
	private String currVersion = "1.0.1";
	/**
	 * wwwPath, webRoot, myLaunchUrl and basePath are empty until onCreate sets them.
	 */
	private String wwwPath = "";
	private String webRoot = ""; 
	private String myLaunchUrl = "";
	private String basePath = "";
	
	/**
	 * Extracts every entry of f into wwwPath and XORs .js and .html contents in the same way as
	 * the asset copy. Returns false at the first entry that leaves wwwPath or whose file can't be
	 * replaced, and on any exception; returns true only after all entries are written. Entries
	 * written before a failure stay on disk.
	 */
	private boolean unzip(File f){
		ZipInputStream zipIn = null;
		try {
			// 文件存储的路径名
			String filename;
			zipIn = new ZipInputStream(new FileInputStream(f));
			ZipEntry ze = null;
			while ((ze = zipIn.getNextEntry()) != null) {
				filename = ze.getName();
				System.out.println("unziping " + filename + " ...");
				File output = new File(wwwPath + filename);
				// Rejects entries whose canonical path falls outside wwwPath; e.g. a name starting
				// with ../ resolves above it.
				if (!isWithin(new File(wwwPath), output)) {
					return false;
				}
				// Directory entries end with a slash and carry no data.
				if (filename.endsWith("/")) {
					output.mkdirs();
					continue;
				}
				// 如果output文件存在，则删除后覆盖
				if (output.exists()) {
					if(!output.delete()){
						return false;
					}
				}
				if(!output.createNewFile()){
					return false;
				}
				ByteArrayOutputStream bios = new ByteArrayOutputStream();  // 输出到内存
				byte[] buffer = new byte[512];
				// ZipInputStream.read returns -1 at the end of the current entry rather than the
				// archive, so this loop reads exactly one file.
				int i = zipIn.read(buffer);
				while (i != -1) {
					bios.write(buffer, 0, i);
					i = zipIn.read(buffer);
				}
				buffer = bios.toByteArray();
				// 对最后数据再一次过异或
				if (filename.endsWith(".js") || filename.endsWith(".html")) {
					buffer = encode(buffer);
				}

				FileOutputStream os = new FileOutputStream(output);
				try {
					os.write(buffer);
				} finally {
					os.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;

	}
	
	private static boolean isWithin(File base, File target) throws IOException {
		String baseDir = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(baseDir) || targetPath.startsWith(baseDir + File.separator);
	}
	
	private String getVersionName(){
		PackageInfo packInfo;
		// Used if the package lookup fails; the result names the web root directory.
		String versionName = "1.0.0";
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	@Override  
	protected void onResume() {   
	     super.onResume();
	     // Forwards resume and pause to JPush alongside the Cordova lifecycle.
	     JPushInterface.onResume(this);
	}  
	    
	@Override  
	protected void onPause() {  
	     super.onPause();
	     JPushInterface.onPause(this);
	}
	
}
