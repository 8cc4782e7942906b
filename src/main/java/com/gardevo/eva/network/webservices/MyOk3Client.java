package com.gardevo.eva.network.webservices;

import com.jakewharton.retrofit.Ok3Client;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * Retrofit 1 client over okhttp3. Ok3Client is final, so it is wrapped; subclasses such as
 * WebServicesFactory.InterceptingOkClient override execute.
 */
public class MyOk3Client implements Client {
	private final Ok3Client client;

	public MyOk3Client(OkHttpClient okClient) {
		this.client = new Ok3Client(okClient);
	}

	/**
	 * Declares no IOException so subclasses can call it plainly; an IOException still reaches
	 * Retrofit unchanged, which reports it as a network error.
	 */
	@Override
	public Response execute(Request request) {
		try {
			return client.execute(request);
		} catch (IOException e) {
			throw MyOk3Client.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable e) throws E {
		throw (E) e;
	}
}
