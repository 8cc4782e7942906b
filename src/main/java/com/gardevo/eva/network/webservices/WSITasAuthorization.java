/*
 * Declares the Retrofit tenant-server calls that run without a session header: logging in to get a
 * NetSession, either synchronously or by callback, ending a session by its id, and registering a
 * guest. WebServicesFactory builds it with only version and device headers.
 */
package com.gardevo.eva.network.webservices;

import com.google.gson.JsonObject;
import com.gardevo.eva.network.model.request.NetGuestRegisterCredentials;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.session.NetSession;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.Path;

//CHECKSTYLE:JAVADOC:OFF

public interface WSITasAuthorization {

	@POST("/sessions")
	NetSession doLogin(@Body NetLoginCredentials credentials) throws RetrofitError;

	@POST("/sessions")
	void doLoginAsync(@Body NetLoginCredentials credentials,
			Callback<NetSession> callback);

	@DELETE("/sessions/{id}")
	String logout(@Path("id") String id) throws RetrofitError;

	/**
	 * The reply reaches the callback as a raw JsonObject rather than a mapped model.
	 */
	@POST("/users/guests")
	void doGuestRegistrationAsync(@Body NetGuestRegisterCredentials credentials,
			Callback<JsonObject> callback) throws RetrofitError;



}
