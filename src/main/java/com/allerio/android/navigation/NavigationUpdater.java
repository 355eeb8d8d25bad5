/*
 * Decides whether the local navigation file for the app's namespace is stale and, if so, downloads
 * a replacement. doUpdate first hashes the stored "<namespace>.navi" file and compares the result
 * with the MD5 from the app config. Only a mismatch or an unreadable file triggers
 * performNaviUpdate, which writes the download into the data directory that later checks read
 * first.
 */
package com.allerio.android.navigation;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.allerio.android.config.AppConfig;
import com.allerio.android.crypt.Md5;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ValueCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NavigationUpdater {

	private final static String MAP2D_DIR = "map2D/";
	private Context context;
	private String configNaviMd5 = null;
	private String configNaviId = null;
	private long namespace;
	
	public NavigationUpdater(Context context, AppConfig appConfig) {
		this.context = context;
		// Null config values become empty strings, so the trim() check and the id passed to the
		// download never see null.
		this.configNaviMd5 = ValueCheck.checkForNull(appConfig.getMapping().getAndroidMappingNavFileMd5(),"");
		this.configNaviId = ValueCheck.checkForNull(appConfig.getMapping().getAndroidMappingNavFileId(),"");
		namespace = appConfig.getNamespace();
	}
	
	public boolean doUpdate() {
		boolean doUpdate = false;
		Log.i("AlleRio", "^ NAVUP: Checking for NAVI update...");
		doUpdate = checkNaviUpdate();
		Log.i("AlleRio", "^ NAVUP: Do we update? " + doUpdate);
		if (doUpdate) {
			doUpdate = performNaviUpdate();			
		}
		return doUpdate;
	}
	
	
	private boolean checkNaviUpdate() {
		boolean doUpdate = false;
		Log.d("AlleRio", "^ NAVUP: Navi md5: '"+this.configNaviMd5+"'");
		Log.d("AlleRio", "^ NAVUP: Navi Id : '"+this.configNaviId+"'");
		// A blank configured MD5 disables the check, so doUpdate returns false without touching
		// any file.
		if( configNaviMd5.trim().length() > 0) {
			InputStream istr = null;
			AssetManager am = context.getAssets();
			String naviFileName = this.namespace + ".navi";
			String naviFileNameAssets = MAP2D_DIR + naviFileName;
			String naviFileNameData = context.getApplicationInfo().dataDir + "/" + MAP2D_DIR + naviFileName;
			Log.i("AlleRio", "^ NAVUP: addNavi() Try 1 - Data file ("+naviFileNameData+").");
			File naviFile = new File(naviFileNameData);

			// The data-directory copy takes precedence: if it exists and opens, its hash decides
			// and the bundled asset is never read.
			if( naviFile.exists() ) {
				// Try #1 - Read the Navi from the data directory
				String md5 = null;
				try {
					istr = new FileInputStream(naviFile);
					md5 = Md5.md5(istr);
					doUpdate = !areTheySame(md5,configNaviMd5);
					return doUpdate;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			Log.i("AlleRio", "^ NAVUP: addNavi() Try 2 - Asset file ("+naviFileNameAssets+").");
			// Try #2 - Read the Navi from the assets directory
			try {
				istr = am.open(naviFileNameAssets);
				String md5 = Md5.md5(istr);
				doUpdate = !areTheySame(md5, configNaviMd5);
			} catch (IOException e) {
				Log.w("AlleRio", "^ NAVUP: addNavi() Try 2 - Could not open navi file in assets");
				Log.w("AlleRio", "^ NAVUP: addNavi() Could not get any navi data...");
				// Having no readable copy at all counts as out of date, which forces a download.
				doUpdate = true;
			}
		}
		return doUpdate;
	}	

	private boolean areTheySame(String str1, String str2) {
		// Hex digests may differ only in letter case, so both sides are lower-cased; for example,
		// "AB12" and "ab12" match.
		return str1.toLowerCase().equals(str2.toLowerCase());
	}
	
    private boolean performNaviUpdate() {
    	boolean ok = false;

    	String naviFileName = this.namespace + ".navi";
		String naviFileNameData = context.getApplicationInfo().dataDir + "/" + MAP2D_DIR + naviFileName;

		Network net = new Network(context);
		ok = net.downloadFileByFileId(configNaviId, naviFileNameData);
    	return ok;
    }
    
}
