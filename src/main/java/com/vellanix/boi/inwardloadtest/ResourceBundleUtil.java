package com.vellanix.boi.inwardloadtest;

import java.util.ResourceBundle;

/**
 * Loads the settings bundle ResponseCode.properties from the class path.
 */
public class ResourceBundleUtil {

	private static ResourceBundle responseCodeBundle;

	public ResourceBundleUtil() {
		responseCodeBundle = ResourceBundle.getBundle("ResponseCode");
	}

	public static ResourceBundle getResponseCodeBundle() {
		return responseCodeBundle;
	}

}
