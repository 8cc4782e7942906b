/*
 * Turns an exception from a Retrofit call into a status code, a map of server error fields and a
 * message string for the user. The constructor does all parsing up front: it unwraps a
 * RetrofitError, reads the HTTP status, parses the "errors" object of the response body into a map
 * and turns each entry into a "field, reason" id. getHumanFriendlyErrorMessage then picks the text
 * by error kind. For HTTP errors it prefers localized texts for known ids, then a text for the
 * status code, then the raw ids joined. Other exceptions fall back to their text and stack trace.
 */
package com.gardevo.eva.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.utils.LogWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServerErrorMessage{

	public static final String TAG = "ServerErrorMessage";
	public final RetrofitError mRetrofitError;
	public final RetrofitError.Kind mKind;
	public final Response mResponse;
	public final int mStatusCode;
	public final Exception mException;
	public Map mErrorsMap;
	public List mErrorIdsList;

	public ServerErrorMessage(final Exception exception) {
		mException = exception;
		// Any other exception leaves the error, kind and response null, so every later field takes
		// its empty default.
		mRetrofitError = (exception instanceof RetrofitError) ? (RetrofitError) exception : null;
		mKind = (mRetrofitError != null) ? mRetrofitError.getKind() : null;
		mResponse = (mRetrofitError != null) ? mRetrofitError.getResponse() : null;
		mStatusCode = (mResponse != null) ? mResponse.getStatus() : 0; //set to 0 when no response
		// The body is parsed only when a response exists; a network failure has none and gets an
		// empty map.
		mErrorsMap = mResponse != null ? extractErrorsMapFromBodyOf(mResponse) : Collections.EMPTY_MAP;
		// Ids are derived from the map, e.g. {"user":"deleted"} gives ["user, deleted"].
		mErrorIdsList = mErrorsMap != null ? convertErrorsMapToIdsList(mErrorsMap) : Collections.EMPTY_LIST;
	}

	public int getStatus() {
		return mStatusCode;
	}

	public Map<String, Object> getErrorsMap() {
		// Callers get a read-only view, so they cannot change the stored map.
		return (mErrorsMap != null) ? Collections.unmodifiableMap(mErrorsMap) : Collections.EMPTY_MAP;
	}

	public String getHumanFriendlyErrorMessage(final Context context) {
		return (mRetrofitError != null) ?
				getHumanFriendlyErrorMessageForRetrofitError(context, mRetrofitError) :
				printException(context, mException);
	}

	/**
	 * For debugging purposes. Be careful when using it: exception may contain sensitive data! (passwords, usernames etc)
	 */
	public Exception getException() {
		return mException;
	}

	public String getHumanFriendlyErrorMessageForRetrofitError(Context context, RetrofitError error) {
		String errorMessage;
		switch (mKind) {
			case HTTP:
				errorMessage = getHumanFriendlyErrorMessageForResponse(context, error.getResponse());
				break;
			case NETWORK:
				final String networkMessage = mRetrofitError.getMessage();
				// Only an aborted SSL handshake is told apart among network failures; any other
				// message, or a null one, gives the general server error.
				if(networkMessage != null && networkMessage.contains("SSL handshake aborted")){
					errorMessage = context.getString(R.string.error_ssl);
				}else{
					errorMessage = context.getString(R.string.error_general_server);
				}
				break;
			// Any other kind, such as a conversion or unexpected error, gets the generic sync
			// error text.
			default:
				errorMessage = context.getString(R.string.syncadapter_status_error);
				break;
		}

		return errorMessage;
	}

	public String getHumanFriendlyErrorMessageForResponse(final Context context, final Response response) {
		String result;
		final String resultForGivenStatusCode = matchServerStatusCodeToHumanFriendlyMessage(context, response);
		// Uses the ids parsed at construction rather than the response argument; each unknown id
		// becomes a null entry.
		final List stringsForMultipleErrorMessages = getStringsForMultipleErrorMessages(context, mErrorIdsList);
		final String combinedResult = combineStringsList(stringsForMultipleErrorMessages);

		// Example: ids ["user, deleted", "foo, bar"] give [deleted text, null], which combines to
		// the deleted text alone and wins over any status code text.
		if (combinedResult != null) {
			result = combinedResult;
		} else if (resultForGivenStatusCode != null) {
			result = resultForGivenStatusCode;
		} else {
			// No id is known and the status is unmatched, so the raw ids are shown, e.g. "foo,
			// bar"; this is null when there are no ids.
			result = combineStringsList(mErrorIdsList);
		}

		return result;
	}

	/**
	 * Joins the non-null entries with "; ", e.g. [null, "a", null, "b"] gives "a; b"; a null list,
	 * an empty list or one that is all nulls gives null.
	 */
	public String combineStringsList(final List strings) {
		String result = null;
		if (strings != null && !strings.isEmpty()) {
			final StringBuilder stringBuilder = new StringBuilder();
			for (final String string : (List<String>)strings) {
				if (string != null) {
					// The separator goes only between appended items, so skipped nulls leave no
					// stray "; ".
					if (stringBuilder.length() > 0) {
						stringBuilder.append("; ");
					}
					stringBuilder.append(string);
				}
			}
			if (stringBuilder.length() > 0) {
				result = stringBuilder.toString();
			}
		}
		return result;
	}

	public List getStringsForMultipleErrorMessages(final Context context, final List errorIdsList) {
		final List result = new ArrayList(errorIdsList.size());
		for (final String id : (List<String>) errorIdsList) {
			result.add(getMessageFromResourcesForErrorId(context, id));
		}
		return result;
	}

	public String matchServerStatusCodeToHumanFriendlyMessage(final Context context, final Response response) {
		final int statusCode = response.getStatus();
		String result;
		switch (statusCode) {

			case 401:
				result = context.getString(R.string.error_general_unauthorized);
				break;

			case 403:
				// A 403 message has the request URL filled into it.
				result = context.getString(R.string.error_operation_not_permitted_url, response.getUrl());
				break;

			case 409:
				result = context.getString(R.string.error_tas_overwrite_login);
				break;

			case 500:
			case 502:
				result = context.getString(R.string.internal_server_error);
				break;

			case 426:
				result = context.getString(R.string.error_tas_app_update);
				break;

			default:
				// Null lets the caller fall back to the raw ids.
				result = null;
		}

		return result;
	}

	public String getMessageFromResourcesForErrorId(final Context context, final String errorId) {
		String const_string = null;

		// Keys are the "field, reason" ids built by convertErrorsMapToIdsList; several share one
		// text, and any unlisted id returns null.
		switch(errorId){

			case "user, notfound":
				const_string = context.getString(R.string.error_login_no_such_user);
				break;


			case "email, invalid":
				const_string = context.getString(R.string.error_login_no_such_user);
				break;

			case "version, invalid":
				const_string = context.getString(R.string.error_tas_app_update);
				break;

			case "user, has_invalid_role":
				const_string = context.getString(R.string.error_login_user_has_invalid_role);
				break;


			case "user, deleted":
				const_string = context.getString(R.string.error_login_user_deleted);
				break;

			case "email, blank":
				const_string = context.getString(R.string.error_login_no_such_user);
				break;

			case "servers, blank":
				const_string = context.getString(R.string.error_cas_wrong_location_settings);
				break;

			case "user, inactive":
				const_string = context.getString(R.string.error_login_user_inactive);
				break;

			case "namespace, notfound":
				const_string = context.getString(R.string.error_login_namespace_not_found);
				break;

			case "password, invalid":
				const_string = context.getString(R.string.error_general_unauthorized);
				break;
		}

		return const_string;
	}

	/**
	 * Method is written in terms of known returned JSON structure and tries its best to provide some value.
	 * In case of any exception it never throws it forward, only logging exception.
	 */
	public Map extractErrorsMapFromBodyOf(Response response) {
		Map result = null;
		// A 500 body is never parsed and gives an empty map.
		if(response.getStatus() !=500){
			try {
				final InputStream responseBodyStream = response.getBody().in();
				// If the "errors" value cannot be read as a map of strings, Gson throws and the
				// outer catch returns an empty map.
				final Type listOfTestObject = new TypeToken<Map<String, String>>() {}.getType();
				final Gson gson = new Gson();

				final JsonReader jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(responseBodyStream)));

				try {
					jsonReader.beginObject();
					// Walks only the top-level members, skipping every value except "errors".
					while (jsonReader.hasNext()) {
						final String name = jsonReader.nextName();
						// this works, but be aware that JSON structure is hardcoded here
						if ("errors".equals(name)) {
							result = gson.fromJson(jsonReader, listOfTestObject);
						} else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
					jsonReader.close();

					// A body without an "errors" key gives an empty map rather than null.
					if (result == null) {
						result = Collections.EMPTY_MAP;
					}
				} finally {
					// Runs in finally so the reader is closed even when parsing throws; a failure
					// to close is only logged.
					try {
						jsonReader.close();
					} catch (Exception ex) {
						LogWrapper.w(TAG, "closing reader", ex);
					}
				}
			}     catch(Throwable fubar) {
				// Any Throwable, such as a body that is not JSON or cannot be read, is logged and
				// never reaches the constructor.
				LogWrapper.w(TAG, "Error reading body of response", fubar);
				result = Collections.EMPTY_MAP;
			}
		}
		else{
			result = Collections.EMPTY_MAP;
		}

		return result;
	}

	public List convertErrorsMapToIdsList(Map errors) {
		List result;

		// A null or empty map gives an immutable empty list.
		if (errors != null && !errors.isEmpty()) {
			result = new ArrayList();
			String resource;
			for (Object key : errors.keySet()) {
				resource = (String)key;
				// Each entry becomes key, comma, space, value, e.g. "password" to "invalid" gives
				// "password, invalid", the form the resource lookup matches.
				result.add(String.format("%s, %s", resource, errors.get(resource)));
			}
		} else {
			result = Collections.EMPTY_LIST;
		}

		return result;
	}

	public String printException(final Context context, final Exception exception) {

		// A null exception gives the generic sync error text; otherwise the text is toString()
		// followed by the full stack trace.
		String result = context.getString(R.string.syncadapter_status_error);
		if (exception != null) {
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			result = exception.toString() + "\n" + sw.toString();
		}

		return result;
	}

}
