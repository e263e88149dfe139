/*
 * Reads the device identifier through a series of reflective probes on the telephony service. It
 * falls back to the public getDeviceId call, and also offers helpers that recursively delete the
 * app's data directory. getImei hands the telephony manager, and then a reflectively obtained
 * default instance, to getDeviceIdInt, which probes slots 0 through 9 of the int-taking
 * getDeviceId variants. Results collect in a TreeSet, so duplicate ids merge and iteration is in
 * string order. trimCache walks the data directory and calls deleteDir on each entry except "lib".
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TreeSet;

public class Utils {
	
	/**
	 * Eagerly built single instance; the class holds no fields, so every caller shares it without
	 * setup.
	 */
	private static Utils instance = new Utils();
	public static Utils getInstance() { return instance; }
	
	/**
	 * Returns the first IMEI in sorted order from the first strategy that finds any. Each strategy
	 * runs only while nothing has been found. If every strategy fails, it returns null.
	 */
	public String getImei(Context context) {
		
		TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> telephonyClass = telephonyMgr.getClass();
		
		TreeSet<String> imeis = getDeviceIdInt(telephonyMgr);
		
		//tenta outro método para achar o IMEI
		if (imeis.size() == 0) {
			try {
				Method getDefault = telephonyClass.getDeclaredMethod("getDefault");
				getDefault.setAccessible(true);
				Object defaultTelephony = getDefault.invoke(telephonyClass);
				imeis = getDeviceIdInt(defaultTelephony);
				} catch (Exception e) {
				}
		}
		if (imeis.size() == 0) {
			Method[] methods = telephonyClass.getDeclaredMethods();
			// Methods are walked from the last declared to the first, and the walk stops at the
			// first method that yields any id.
			for (int i = methods.length; --i >= 0;) {
				Method m = methods[i];
				String signature = m.toString();
				String name = m.getName();
				if (name.startsWith("getSubscriberInfo") && signature.endsWith("(int)")) {
					try {
						m.setAccessible(true);
						// A null subscriber info skips only that slot; the loop still tries the
						// remaining slots up to 9.
						for (int j = 0; j < 10; j++) {
							Object subscriberInfo = m.invoke(telephonyMgr, j);
							if (subscriberInfo != null) {
								Method subscriberInfoDeviceId = subscriberInfo.getClass().getDeclaredMethod("getDeviceId");
								if (subscriberInfoDeviceId != null) {
									subscriberInfoDeviceId.setAccessible(true);
									String id1 = (String) subscriberInfoDeviceId.invoke(subscriberInfo);
									// Each id is read twice, and only a non-null value equal on
									// both reads is kept; a mismatch discards every id gathered
									// from this method.
									String id2 = (String) subscriberInfoDeviceId.invoke(subscriberInfo);
									
									if (id1 != null && id1.equals(id2)) {
										imeis.add(id1);
									} else {
										imeis.clear();
										break;
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
				if (imeis.size() > 0) break;
			}
		}
		if (imeis.size() == 0) {
			// Last resort: the public no-argument call, with the same two-read equality check.
			String id1 = telephonyMgr.getDeviceId();
			String id2 = telephonyMgr.getDeviceId();
			
			if (id1 != null && id1.equals(id2)) {
				imeis.add(id1);
			}
		}
		int i = 1;
		for (String id : imeis) {
			Log.d("IMEI " + i++, id);
		}
		
		// TreeSet order is lexicographic, so for ids "2" and "10" this returns "10".
		return imeis.isEmpty() ? null : imeis.first();
	}
	
	/**
	 * Returns the ids from the first matching getDeviceId(int) method that produces any, or an
	 * empty set when none does or every call throws.
	 */
	private TreeSet<String> getDeviceIdInt(Object object) {
		TreeSet<String> imeis = new TreeSet<String>();
		Method[] methods = object.getClass().getDeclaredMethods();
		
		for (int i = methods.length; --i >= 0;) {
			Method m = methods[i];
			String signature = m.toString();
			if (!m.getName().startsWith("getDeviceId") || !signature.endsWith("(int)"))
				continue;
			
			m.setAccessible(true);
			try {
				for (int j = 0; j < 10; j++) {
					String id1 = (String) m.invoke(object, j);
					String id2 = (String) m.invoke(object, j);
					// A null id ends the slot scan but keeps earlier ids: if slots 0 and 1 answer
					// and slot 2 gives null, two ids are returned.
					if (id1 == null)
						break;
					if (id1 != null && id1.equals(id2)) {
						imeis.add(id1);
					} else {
						imeis.clear();
						break;
					}
				}
				if (imeis.size() > 0)
					break;
			} catch (Exception e) {
			}
		}
		return imeis;
	}

	/**
	 * Clears everything in the parent of the cache directory, including the cache itself, except
	 * the "lib" entry.
	 */
	public static void trimCache(Context context) {
	      File dir = context.getCacheDir();
	      File appDir = new File(dir.getParent());
	      if(appDir.exists()){
	         String[] children = appDir.list();
	         for(String s : children){
	            if(!s.equals("lib")){
	               deleteDir(new File(appDir, s));
	               Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
	            }
	         }
	      }
	}

	/**
	 * Deletes children depth-first because File.delete removes a directory only when it is empty;
	 * it returns false at the first child that fails and leaves the rest in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
}
