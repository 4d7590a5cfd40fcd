package com.dradavex.newsflash;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class NativeAd {

	private String actionText;
	private HashMap<String, Object> advertiserData;
	private String extraData;
	private String iconChecksum;
	private Uri iconURI;
	private boolean iconUriLocal = false;
	private long iconImgId = 0;
	private String mainImageChecksum;
	private Uri mainURI;
	private boolean mainUriLocal = false;
	private long mainImgId = 0;
	private String mainText;
	private String placementName;
	private String titleText;
	private int uniqueId;
	private String videoUrl;
	
	public NativeAd(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Helper method to convert a Uri to a byte array of the image data.
	 * 
	 * @param	uri
	 * 			The uri for the object.
	 * @return	The byte array for the image, or an empty array if there is an error.
	 */
	private static byte[] getImageData(Uri uri) {
		byte[] imageData;
		File file = new File(uri.getPath());
		imageData = new byte[(int) file.length()];
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				in.read(imageData, 0, imageData.length);
			} finally {
				in.close();
			}
			return imageData;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
	
	@Override
	public boolean equals(Object o) {
		return (o != null)
				&& (o instanceof NativeAd)
				&& (((NativeAd) o).uniqueId == this.uniqueId);
	}
	
	public String getActionText() {
		return actionText;
	}
	
	public HashMap<String, Object> getAdvertiserData() {
		return advertiserData;
	}
	
	public String getExtraData() {
		return extraData;
	}
	
	public String getIconChecksum() {
		return iconChecksum;
	}
	
	/**
	 * Returns the image data (as a byte array) of the icon of this ad.
	 * 
	 * @return	The byte array for the image, or an empty array if there is an error.
	 */
	public byte[] getIconImgData() {
		return getImageData(iconURI);
	}
	
	public long getIconImgId() {
		return iconImgId;
	}
	
	public boolean getIconImgLocal() {
		return iconUriLocal;
	}
	
	public String getIconImgUri() {
		return iconURI.toString();
	}
	
	public String getMainImageChecksum() {
		return mainImageChecksum;
	}
	
	/**
	 * Returns the image data (as a byte array) of the main image of this ad.
	 * 
	 * @return	The byte array for the image, or an empty array if there is an error.
	 */
	public byte[] getMainImgData() {
		return getImageData(mainURI);
	}
	
	public long getMainImgId() {
		return mainImgId;
	}
	
	public boolean getMainImgLocal() {
		return mainUriLocal;
	}
	
	public String getMainImgUri() {
		return mainURI.toString();
	}
	
	public String getMainText() {
		return mainText;
	}
	
	public String getPlacementName() {
		return placementName;
	}
	
	public String getTitleText() {
		return titleText;
	}
	
	public int getUniqueId() {
		return uniqueId;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	/**
	 * Checks to see if the file associated with the icon image URI exists and can be read.
	 * 
	 * @return True if the file exists and is readable, and false otherwise.
	 */
	public boolean hasIconImgData() {
		File file = new File(iconURI.getPath());
        return file.exists() && file.canRead();
	}
	
	/**
	 * Checks to see if the file associated with the main image URI exists and can be read.
	 * 
	 * @return True if the file exists and is readable, and false otherwise.
	 */
	public boolean hasMainImgData() {
		File file = new File(mainURI.getPath());
        return file.exists() && file.canRead();
	}
	
	@Override
	public int hashCode() {
		return (new Integer(uniqueId)).hashCode();
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public void setAdvertiserData(HashMap<String, Object> advertiserData) {
		this.advertiserData = advertiserData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setIconChecksum(String iconChecksum) {
		this.iconChecksum = iconChecksum;
	}

	public void setIconImgId(long iconImgId) {
		this.iconImgId = iconImgId;
	}

	public void setIconImgLocal(boolean iconUriLocal) {
		this.iconUriLocal = iconUriLocal;
	}

	public void setIconImgUri(String iconImgUri) {
		this.iconURI = Uri.parse(iconImgUri);
	}

	public void setMainImageChecksum(String mainImageChecksum) {
		this.mainImageChecksum = mainImageChecksum;
	}

	public void setMainImgId(long mainImgId) {
		this.mainImgId = mainImgId;
	}
	
	public void setMainImgLocal(boolean mainUriLocal) {
		this.mainUriLocal = mainUriLocal;
	}
	
	public void setMainImgUri(String mainImgUri) {
		this.mainURI = Uri.parse(mainImgUri);
	}

	public void setMainText(String mainText) {
		this.mainText = mainText;
	}
	
	public void setPlacementName(String placementName) {
		this.placementName = placementName;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	
	public HashMap<String,String> toDictionary() {
		HashMap<String,String> returnMap = new HashMap<String,String>();
		returnMap.put("main_path", getMainImgUri());
		returnMap.put("icon_path", getIconImgUri());
		returnMap.put("title", getTitleText());
		returnMap.put("description", getMainText());
		returnMap.put("action", getActionText());
		returnMap.put("id", String.valueOf(getUniqueId()));
		returnMap.put("placement", getPlacementName());
		returnMap.put("video", getVideoUrl());
		returnMap.put("extra_data", getExtraData());
		return returnMap;
	}
}
