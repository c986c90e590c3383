/*
 * Posts a DTO to the CM service as JSON and turns the reply into a model class. The base address
 * is read from the cm.url property on every call, the request body is the Gson form of the DTO,
 * and the path picks the result type through modelOf. One Gson and one HttpClient are shared by
 * all instances. Any reply other than HTTP 200 becomes an IOException.
 */
package com.lormelix.service;

import com.google.gson.Gson;
import com.lormelix.enums.LogType;
import com.lormelix.model.CompleteRequestResponseModel;
import com.lormelix.model.GetResponseModel;
import com.lormelix.model.SendPukResponseModel;
import com.lormelix.utils.BaseUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Client of the CM service. Its base address is the system property "cm.url", e.g.
 * -Dcm.url=http://host:port
 */
public class CMService {

	private static final Gson gson = new Gson();
	/**
	 * The 10 second limit covers only opening the connection; each request sets its own 30 second
	 * limit for the reply.
	 */
	private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * Sends the dto as JSON to the given path and returns the answer as the model of that path:
	 * GetResponseModel, SendPukResponseModel or CompleteRequestResponseModel.
	 */
	public Object fetchDataFromApi(String path, String method, Object dto) throws IOException, InterruptedException {
		String baseUrl = System.getProperty("cm.url");
		// Checked on every call, so the property can be set after the class is loaded, as the
		// tests do.
		if (baseUrl == null || baseUrl.isEmpty()) {
			throw new IOException("CM service address is not set (system property cm.url)");
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json; charset=UTF-8")
				.method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(dto)))
				.build();
		BaseUtil.printLog(LogType.INFO, "CM Service " + method + " " + path);
		// Blocks until the reply arrives; an interrupt ends the wait with InterruptedException.
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		// Even other 2xx codes such as 201 count as failure here.
		if (response.statusCode() != 200) {
			throw new IOException("CM Service answered HTTP " + response.statusCode() + " for " + path);
		}
		// modelOf runs only after the reply has arrived, so an unknown path is rejected after its
		// request was sent.
		return gson.fromJson(response.body(), modelOf(path));
	}

	private static Class<?> modelOf(String path) {
		if (path.equals("/getrequest")) {
			return GetResponseModel.class;
		} else if (path.equals("/sendpuk")) {
			return SendPukResponseModel.class;
		} else if (path.startsWith("/complaterequest/")) {
			return CompleteRequestResponseModel.class;
		}
		throw new IllegalArgumentException("Unknown CM Service path: " + path);
	}
}
