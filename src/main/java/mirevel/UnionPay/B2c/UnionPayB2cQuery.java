/*
 * Builds a form-encoded query request from values in Msg's temporary store, posts it over HTTPS to
 * the configured query URL, and parses the reply text by searching for fixed field markers. From a
 * 200 reply it takes the signature value, the reply with its signed segment removed, a
 * one-character query result and a two-character response code, and stores each in Etf as a child
 * value. The static entry point returns 0 after that parsing, and -1 when the status is not 200 or
 * the signMethod and traceNumber markers are missing or out of order.
 */
package mirevel.UnionPay.B2c;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.inject.Named;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

public class UnionPayB2cQuery {

	/**
	 * 向银联发送查询请求报文,并将应答中的签名、查询结果和应答码写入Etf
	 * 
	 * @return 0 表示成功, -1 表示HTTP状态码不是200或应答中没有签名
	 * @throws Exception
	 */

	@Named("PayB2cQuery")
	public static int PayB2cQuery() throws Exception {

		StringBuffer sbuffer = new StringBuffer();				

		String Version = (String) Msg.getTmp("Version"); // 版本号
		String charset = (String) Msg.getTmp("charset"); // 字符编码
		String merId = (String) Msg.getTmp("merId"); // 商户代码
		String orderNumber = (String) Msg.getTmp("orderNumber"); // 商户订单号
		String orderTime = (String) Msg.getTmp("orderTime"); // 商户订单时间
		String transType = (String) Msg.getTmp("transType"); // 交易类型
		String version = (String) Msg.getTmp("version"); // 版本号
		String signature = (String)Msg.getTmp("signature");
		String webUrl = (String) Msg.getTmp("QueryUrl"); //查询 交易 请求地址
	
			sbuffer.append("charset=").append(charset).append("&");
			sbuffer.append("merId=").append(merId).append("&");
			// merReserved is always sent with an empty value.
			sbuffer.append("merReserved=").append("&");
			sbuffer.append("orderNumber=").append(orderNumber).append("&");
			sbuffer.append("orderTime=").append(orderTime).append("&");
			sbuffer.append("transType=").append(transType).append("&");
			sbuffer.append("version=").append(version).append("&");
			sbuffer.append("signature=").append(signature).append("&");
			// signMethod is appended last and fixed to MD5, so the body has no trailing '&'.
			sbuffer.append("signMethod=MD5");
			
			String params = sbuffer.toString();
		
			System.out.println(params);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null key and trust managers makes the context use the JVM's default ones.
		sslContext.init(null, null, new SecureRandom());
		// 从上述SSLContext对象中得到SSLSocketFactory对象
		SSLSocketFactory ssf = sslContext.getSocketFactory();
		System.out.println("Post URL:"+webUrl);
		System.out.println("Post Param:"+params);
		URL url = new URL(webUrl);
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		
		// 设置连接属性
		httpConn.setInstanceFollowRedirects(false);
		
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setConnectTimeout(30000);
		httpConn.setReadTimeout(30000);
		httpConn.setUseCaches(false);
		httpConn.setDefaultUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Cache-Control", "no-cache");
		httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		httpConn.setSSLSocketFactory(ssf); // 设置ssfFactory
		
		// The body is encoded with the same charset that is later used to decode the reply.
		httpConn.getOutputStream().write(params.getBytes(charset));	// 这里才真正去连接并发送HTTP请求	
		httpConn.getOutputStream().flush();
		httpConn.getOutputStream().close();

		httpConn.connect();
		int statusCode = httpConn.getResponseCode();
		if (HttpURLConnection.HTTP_OK == statusCode) {

			InputStream is = httpConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(bis, charset));
			StringBuffer buff = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null)
				buff.append(line);
			br.close();
			httpConn.disconnect();
			System.out.println("++++++++++++++++++++++++++++++");
			System.out.println(buff.toString());
			String src = buff.toString();
			// The signed segment runs from the first "&signMethod" up to the last "&traceNumber".
			// For example, "a=1&signMethod=MD5&signature=XY&traceNumber=9" gives
			// "&signMethod=MD5&signature=XY".
			int signMethodIndex = src.indexOf("&signMethod");
			int traceNumberIndex = src.lastIndexOf("&traceNumber");
			// This also returns -1 when "&traceNumber" is absent, since its index of -1 is below
			// any found signMethod index.
			if (signMethodIndex < 0 || traceNumberIndex < signMethodIndex)
				return -1;
			
			String signPart = src.substring(signMethodIndex,traceNumberIndex);
		
			System.out.println(signPart);
			
			int signatureIndex = signPart.indexOf("&signature=");
			// The offset 11 is the length of "&signature=", so the rest of the segment is kept; in
			// the example above this is "XY".
			String oldSignMes = signPart.substring(signatureIndex+11,signPart.length());
			System.out.println(oldSignMes);			
			Etf.setChildValue("OldSignMes", oldSignMes);
			
			// Every occurrence of the segment is removed, so the example becomes
			// "a=1&traceNumber=9".
			String oldSignStr = src.replace(signPart, "");
			System.out.println(oldSignStr);
			Etf.setChildValue("OldSignStr", oldSignStr);

			int queryResultIndex = src.indexOf("&queryResult=");
			int respCodeIndex = src.indexOf("&respCode=");
			// The offset 13 is the length of "&queryResult=", and only the single character after
			// it is kept.
			String queryResult = src.substring(queryResultIndex+13,queryResultIndex+14);
			Etf.setChildValue("queryResult", queryResult);
			System.out.println(queryResult);
			
			// The offset 10 is the length of "&respCode=", and the two characters after it are
			// kept.
			String respCode = src.substring(respCodeIndex+10,respCodeIndex+12);
			System.out.println(respCode);			
			Etf.setChildValue("respCode", respCode);
		} else {
			// The body of a reply that is not 200 is never read.
			System.err.println("Http Status Code: " + statusCode);			
			httpConn.disconnect();
			return -1;
		}

		return 0;
	}

}
