package com.daldavel.module.userengagement;

import android.app.Activity;
import android.net.Uri;

import java.util.Set;

import org.json.JSONObject;

/**
 * Parses a user engagement URI scheme into JSON.
 * Accepted schemes are "push", "interwork" and the application's package name;
 * accepted hosts are "hive" and "game".
 */
public class UserEngagementEvent
{
	private Activity				activity		= null;
	private Uri						uri				= null;
	private String					scheme			= null;
	private String					host			= null;
	private String					path			= null;
	private String					query			= null;
	private Set<String>				queryParameterNames = null;

	private JSONObject				jsonObject		= null;

	/**
	 * Starts as OK and is only overwritten on a failure, so OK means every step passed.
	 */
	private UserEngagementProcessResult	uepr			= UserEngagementProcessResult.UserEngagementProcessResultOK;

	public UserEngagementEvent(Activity a, String scheme)
	{
		activity = a;

		try
		{
			uri = Uri.parse(scheme);
			this.scheme = uri.getScheme();
			host = uri.getHost();
			path = uri.getPath();
			query = uri.getQuery();
			// getQueryParameterNames throws UnsupportedOperationException for an opaque URI such
			// as push:x, which the catch below reports as InvalidParameter.
			queryParameterNames = uri.getQueryParameterNames();

			jsonObject = generateJSON();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidParameter;
		}
	}

	private JSONObject generateJSON()
	{
		JSONObject object = new JSONObject();

		try
		{
			// A URI without a scheme makes validateScheme throw NullPointerException, and one
			// without a host does the same in validateHost; both end in the catch as
			// InvalidJsonFormat, not InvalidScheme or InvalidHost.
			if (!validateScheme())
			{
				uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidScheme;
				return null;
			}
			object.put("scheme", scheme);

			if (!validateHost())
			{
				uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidHost;
				return null;
			}
			object.put("host", host);

			object.put("path", path);
			// If the query step fails, it sets uepr but the object is still returned, so getJSON
			// can be non-null while uepr is not OK.
			object.put("query", generateJSONQuery());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
			return null;
		}

		return object;
	}

	private Object generateJSONQuery()
	{
		JSONObject object = new JSONObject();

		try
		{
			// Each distinct name appears once, and getQueryParameter gives its first decoded
			// value, so a=1&a=2 yields {"a":"1"}.
			for (String parameterName : queryParameterNames)
			{
				object.put(parameterName, uri.getQueryParameter(parameterName));
			}

			// A URI with no query maps to JSONObject.NULL, which serializes as null rather than
			// {}.
			if (object.length() == 0)
			{
				return JSONObject.NULL;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
			return JSONObject.NULL;
		}

		return object;
	}

	private Boolean validateHost()
	{
		// 1. Check hive.
		if (host.equals("hive"))
			return true;

		// 2. Check game.
		if (host.equals("game"))
			return true;

		// 3. 에러
		return false;
	}

	private Boolean validateScheme()
	{
		// 1. Check push.
		if (scheme.equals("push"))
			return true;

		// 2. Check interwork.
		if (scheme.equals("interwork"))
			return true;

		// 3. Check my own package name.
		if (scheme.equals(activity.getPackageName()))
			return true;

		// 4. 에러
		return false;
	}

	/**
	 * @return JSONObject for scheme, or null when processing failed.
	 */
	public JSONObject getJSON()
	{
		return jsonObject;
	}

	/**
	 * @return The processing result of the scheme.
	 */
	public UserEngagementProcessResult getUEPR()
	{
		return uepr;
	}

	/**
	 * 로그 출력용
	 */
	public void print()
	{
		try
		{
			System.out.println("User Engagement Event :: scheme : " + scheme + " host : " + host + " path : " + path + " query : " + query);

			System.out.println("User Engagement Event :: " + jsonObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
