/*
 * Posts a form body to the coupon URL for the chosen server type and returns the response text,
 * looping while a NetworkTimeChecker built from 3 and the stored timeout allows another attempt.
 * The timeout is read from the ue_rq property, or is 5000 ms when that is absent. A successful
 * request writes its measured duration back there, so each call starts from the duration of the
 * last success. Socket timeouts go to the checker and may lead to another attempt; any other error
 * ends the call with null.
 */
package com.daldavel.module.userengagement;

import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 네트웍 통신 관련 클래스
 */
public class UserEngagementNetwork
{
	/**
	 * 쿠폰 서버타입의 종류
	 */
	public enum UserEngagementServerType
	{
		/** 라이브 서버*/
		Live,
		/** 스테이징 서버*/
		Staging,
		/** 샌드박스*/
		Sandbox
	}

	private static UserEngagementNetwork			instance	= new UserEngagementNetwork();

	/**
	 * 단일 객체 생성
	 *
	 * @return 생성된 네트워크 개체
	 */
	public static UserEngagementNetwork getInstance()
	{
		return UserEngagementNetwork.instance;
	}

	private UserEngagementNetwork()
	{
	}

	/**
	 * 네트워크 요청
	 *
	 * @param arg 쿠폰 요청의 파라미터
	 * @param type 요청 유형
	 * @param serverType 쿠폰용 url 서버 타입(라이브, 스테이징 등)
	 * @return 쿠폰 등록 시도시 url 응답 결과값
	 */
	public Object processNetwork(String arg, UserEngagementNetworkType type, UserEngagementServerType serverType)
	{
		URL url = null;
		try
		{
			type.setServerType(serverType);
			url = new URL(type.getServerURL());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		HttpURLConnection conn = null;

		NetworkTimeoutProperties.loadProperties();
		String connectTimeoutStr = NetworkTimeoutProperties.getProperty("ue_rq");
		// A stored value that is not an integer makes parseInt throw out of this method.
		int connectTimeout = connectTimeoutStr == null ? 5000 : Integer.parseInt(connectTimeoutStr);

		NetworkTimeChecker timeChecker = new NetworkTimeChecker(3, connectTimeout);
		while (timeChecker.shouldRetry())
		{
			String result = null;
			long before = System.currentTimeMillis();

			try
			{
				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// The same wait bounds both connecting and each read.
				conn.setConnectTimeout((int) timeChecker.getTimeToWait());
				conn.setReadTimeout((int) timeChecker.getTimeToWait());
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(arg.getBytes());
				outputStream.close();

				// For a status of 400 or more, getInputStream throws and lands in the generic
				// catch, so error bodies are never returned.
				conn.getResponseCode();
				conn.getResponseMessage();

				InputStream inputStream = conn.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buf = new byte[8096];
				int readBytes;
				while ((readBytes = inputStream.read(buf)) > 0)
				{
					output.write(buf, 0, readBytes);
				}
				result = output.toString();

				// Remember how long the request took as the next connect timeout.
				timeChecker.setTimeToWait((int) (System.currentTimeMillis() - before));
				// A success after 1200 ms stores 1200, which the next call then uses for both
				// timeouts.
				NetworkTimeoutProperties.setProperty("ue_rq", String.valueOf(timeChecker.getTimeToWait()));
				NetworkTimeoutProperties.storeProperties();

				timeChecker.stopRetry();

				return result;
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				try
				{
					timeChecker.errorOccured();
				}
				catch (Exception e1)
				{
					System.out.println("UserEngagementNetwork processNetwork Exception e1 " + e1.toString());
					timeChecker.setTimeToWait((int) (System.currentTimeMillis() - before));
					NetworkTimeoutProperties.setProperty("ue_rq", String.valueOf(timeChecker.getTimeToWait()));
					NetworkTimeoutProperties.storeProperties();
					timeChecker.stopRetry();
					// result is still null here, since it is only set after a full read, and
					// nothing after that point in the block can time out.
					return result;
				}
			}
			catch (Exception e)
			{
				timeChecker.stopRetry();
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Runs on every path, including the returns above.
				if (conn != null)
					conn.disconnect();
			}
		}

		// Reached when the checker refuses a further attempt after timeouts.
		return null;
	}
}
