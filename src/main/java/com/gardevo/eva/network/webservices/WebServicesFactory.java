/*
 * Builds and holds the Retrofit services the app calls: one central-server service and two
 * tenant-server services that share one endpoint. initStaticWebservices must run first, because it
 * stores the session provider, logger and event bus that initDynamicWebservices reads. Each REST
 * adapter gets its own Gson from getRestAdapterBuilderDebug, while the static base Gson has only
 * the basic adapters. Requests get version and device headers, and the main tenant service also
 * gets the session header. Its InterceptingOkClient then blocks calls that have no session,
 * compares the server API version and passes a preferred tenant server on through the event bus.
 */
package com.gardevo.eva.network.webservices;

import com.gardevo.eva.network.events.NetEvents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardevo.eva.network.events.NetEvents.AppUpgradeRequired;
import com.gardevo.eva.network.events.NetEvents.ChangeTasServer;
import com.gardevo.eva.network.events.NetEvents.RequestAutoReLogin;
import com.gardevo.eva.network.events.NetEvents.WebserviceInitCompleted;
import com.gardevo.eva.network.gson_de_serializers.I18nArrayJsonDeserializer;
import com.gardevo.eva.network.gson_de_serializers.I18nStringJsonDeserializer;
import com.gardevo.eva.network.gson_de_serializers.ObjectWrapperSerializer;
import com.gardevo.eva.network.gson_de_serializers.UnixDateJsonDeserializer;
import com.gardevo.eva.network.model.i18n.I18nArray;
import com.gardevo.eva.network.model.i18n.I18nString;
import com.gardevo.eva.network.model.request.NetAlarmAttachment;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetAlarmFlags;
import com.gardevo.eva.network.model.request.NetAmWinReport;
import com.gardevo.eva.network.model.request.NetExternalServicePatch;
import com.gardevo.eva.network.model.request.NetExternalServiceTransducerPatch;
import com.gardevo.eva.network.model.request.NetGuestRegisterCredentials;
import com.gardevo.eva.network.model.request.NetSetPushSchedule;
import com.gardevo.eva.network.model.request.NetTaskItemCreate;
import com.gardevo.eva.network.model.request.NetUserUpdate;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmMessage;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetAlarmUpdate;
import com.gardevo.eva.network.model.response.alarm.NetExternalAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetInfoItem;
import com.gardevo.eva.network.model.response.company.NetCoordinates;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.model.response.user.NetUserList;

import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Creates the retrofit webservices for the central (CAS) and the
 * tenants (TAS) application servers.
 */
public class WebServicesFactory {

	/**
	 * Set by initStaticWebservices and reused by initDynamicWebservices for both tenant adapters.
	 */
	public RestAdapter.Log logger;

	/**
	 * May be null; initDynamicWebservices and the no-session path in InterceptingOkClient check it
	 * before posting.
	 */
	public EventBus eventBus;
	public SessionProvider sessionProvider;
	// API interfaces
	public static Gson baseGson = null;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	public static volatile WebServicesFactory mInstance = null;
	public WSICentralApplicationServer mWsCas = null;
	public WSITenantsApplicationServer mWsTas = null;
	/**
	 * Login and logout service built without the session header and, unlike mWsTas, not wrapped by
	 * WSAuthenticationProxy.
	 */
	public WSITasAuthorization mWsTasSession = null;
	/**
	 * Returns the RetrofitError unchanged, so synchronous calls throw it as is.
	 */
	public final static ErrorHandler defaultLoggingErrorHandler = new ErrorHandler() {
		@Override
		public Throwable handleError(RetrofitError cause) {
			return cause;
		}
	};


	/**
	 * The constructor is public, so any extra instance also replaces the shared static baseGson.
	 */
	public WebServicesFactory() {
		baseGson = createBaseGson();
	}

	/**
	 * The outer check skips locking once the instance is set; the inner check stops two threads
	 * that both saw null from each creating an instance.
	 */
	public static WebServicesFactory getInstance() {
		if (mInstance == null) {
			synchronized (WebServicesFactory.class) {
				if (mInstance == null) {
					mInstance = new WebServicesFactory();
				}
			}
		}

		return mInstance;
	}

	/**
	 * The fields are assigned before the null check, so they are already overwritten when a null
	 * provider makes this throw IllegalArgumentException.
	 */
	public void initStaticWebservices(String endpoint, EventBus aEventBus, final SessionProvider sessionProvider,
			RestAdapter.Log aLogger, boolean logOn,
			OkHttpClient okClient) {
		this.eventBus = aEventBus;
		this.sessionProvider = sessionProvider;
		this.logger=aLogger;
		if (sessionProvider == null) {
			throw new IllegalArgumentException("SessionProvider can't be null.");
		}
		// The version and device values are read once here, so a later change in the provider does
		// not reach the central-server headers.
		RequestInterceptor interceptor = new VersionRequestInterceptor(sessionProvider);

		mWsCas = getRestAdapterBuilderDebug(endpoint, aLogger, logOn, okClient)
				.setRequestInterceptor(interceptor).build()
				.create(WSICentralApplicationServer.class);

	}

	/**
	 * Reads this.sessionProvider, which only initStaticWebservices sets; if that has not run, the
	 * VersionRequestInterceptor constructor fails with a NullPointerException. Each call replaces
	 * both tenant services.
	 */
	public void initDynamicWebservices(String endpoint, boolean logOn,
			OkHttpClient okClient) {

		//create session service (no session header)
		RequestInterceptor interceptor2 = new VersionRequestInterceptor(this.sessionProvider);
		mWsTasSession = getRestAdapterBuilderDebug(endpoint, this.logger,
				logOn, okClient)
				.setRequestInterceptor(interceptor2)
				.setClient(new MyOk3Client(okClient))
				.build().create(WSITasAuthorization.class);

		//create real service
		SessionAndVersionRequestInterceptor sessionInterceptor = new SessionAndVersionRequestInterceptor(
				this.sessionProvider);

		// This setClient replaces the MyOk3Client that getRestAdapterBuilderDebug set, so every
		// call of the main tenant service goes through InterceptingOkClient's session and header
		// checks.
		WSITenantsApplicationServer wrappedTas=getRestAdapterBuilderDebug(endpoint, this.logger,
				logOn, okClient)
				.setRequestInterceptor(sessionInterceptor)
				.setClient(new InterceptingOkClient(okClient, sessionProvider.getApiVersion()))
				.build()
				.create(WSITenantsApplicationServer.class);

		//wrap session check
		mWsTas=(WSITenantsApplicationServer)WSAuthenticationProxy.newInstance(wrappedTas,this.eventBus, this.sessionProvider, WSITenantsApplicationServer.class);

		//notify
		if(eventBus!=null) //eventbus may be null
			eventBus.post(new WebserviceInitCompleted(endpoint));
		System.out.println("finished initDynamicWebservices:" + mWsTas);
	}



	/**
	 * Builds a new Gson with the basic and wrapper adapters on every call. logOn switches Retrofit
	 * logging between FULL and NONE on the given logger.
	 */
	public final RestAdapter.Builder getRestAdapterBuilderDebug(final String endpoint,
			RestAdapter.Log aLogger, boolean logOn, OkHttpClient okClient) {

		GsonBuilder gsonBuilder = new GsonBuilder();
		doGsonBasicSettings(gsonBuilder);
		doGsonEntityCreationWrappersSettings(gsonBuilder);
		Gson gson = gsonBuilder.create();

		RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setClient(new MyOk3Client(okClient))
				.setLogLevel(logOn ? RestAdapter.LogLevel.FULL
						: RestAdapter.LogLevel.NONE).setLog(aLogger)
				.setErrorHandler(defaultLoggingErrorHandler)
				.setConverter(new GsonConverter(gson));

		return adapterBuilder;
	}

	/**
	 * Registers ObjectWrapperSerializer for twenty request and response types. It is used only for
	 * REST adapters, never for baseGson.
	 */
	public final void doGsonEntityCreationWrappersSettings(GsonBuilder gsonBuilder) {
		gsonBuilder.registerTypeAdapter(NetBuildingSector.class, new ObjectWrapperSerializer<NetBuildingSector>());
		gsonBuilder.registerTypeAdapter(NetAlarmSector.class, new ObjectWrapperSerializer<NetAlarmSector>());
		gsonBuilder.registerTypeAdapter(NetRoomSector.class, new ObjectWrapperSerializer<NetRoomSector>());
		gsonBuilder.registerTypeAdapter(NetAlarmType.class, new ObjectWrapperSerializer<NetAlarmType>());
		gsonBuilder.registerTypeAdapter(NetInfoItem.class, new ObjectWrapperSerializer<NetInfoItem>());
		gsonBuilder.registerTypeAdapter(NetAlarmLevel.class, new ObjectWrapperSerializer<NetAlarmLevel>());
		gsonBuilder.registerTypeAdapter(NetAlarmCreate.class, new ObjectWrapperSerializer<NetAlarmCreate>());
		gsonBuilder.registerTypeAdapter(NetAlarmUpdate.class, new ObjectWrapperSerializer<NetAlarmUpdate>());
		gsonBuilder.registerTypeAdapter(NetAlarmMessage.class, new ObjectWrapperSerializer<NetAlarmMessage>());
		gsonBuilder.registerTypeAdapter(NetTaskItemCreate.class, new ObjectWrapperSerializer<NetTaskItemCreate>());
		gsonBuilder.registerTypeAdapter(NetSetPushSchedule.class, new ObjectWrapperSerializer<NetSetPushSchedule>());
		gsonBuilder.registerTypeAdapter(NetCoordinates.class, new ObjectWrapperSerializer<NetCoordinates>());
		gsonBuilder.registerTypeAdapter(NetAlarmFlags.class, new ObjectWrapperSerializer<NetAlarmFlags>());
		gsonBuilder.registerTypeAdapter(NetAlarmAttachment.class, new ObjectWrapperSerializer<NetAlarmAttachment>());
		gsonBuilder.registerTypeAdapter(NetUserList.class, new ObjectWrapperSerializer<NetUserList>());
		gsonBuilder.registerTypeAdapter(NetUserUpdate.class, new ObjectWrapperSerializer<NetUserUpdate>());
		gsonBuilder.registerTypeAdapter(NetExternalServicePatch.class, new ObjectWrapperSerializer<NetExternalServicePatch>());
		gsonBuilder.registerTypeAdapter(NetExternalServiceTransducerPatch.class, new ObjectWrapperSerializer<NetExternalServiceTransducerPatch>());
		gsonBuilder.registerTypeAdapter(NetGuestRegisterCredentials.class, new ObjectWrapperSerializer<NetGuestRegisterCredentials>());
		gsonBuilder.registerTypeAdapter(NetAmWinReport.class, new ObjectWrapperSerializer<NetAmWinReport>());
	}

	/**
	 * Leaves out the wrapper serializers, so baseGson handles these twenty types differently from
	 * the Gson inside the adapters.
	 */
	public final Gson createBaseGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		doGsonBasicSettings(gsonBuilder);
		Gson gson = gsonBuilder.create();
		return gson;
	}

	/**
	 * Used by both the adapter Gson and the base Gson, so a type added here affects both.
	 */
	public final void doGsonBasicSettings(GsonBuilder gsonBuilder) {
		gsonBuilder.registerTypeAdapter(Date.class,new UnixDateJsonDeserializer());
		gsonBuilder.registerTypeAdapter(I18nString.class, new I18nStringJsonDeserializer());
		gsonBuilder.registerTypeAdapter(I18nArray.class, new I18nArrayJsonDeserializer());
		gsonBuilder.registerTypeAdapter(NetExternalAlarmInfoItem.class, new NetExternalAlarmInfoItem.NetExternalAlarmInfoDeserializer());
	}

	public static Gson getBaseGson() {
		return baseGson;
	}

	/**
	 * @return the mWsTas
	 */
	public WSITenantsApplicationServer getWsTas() {
		return mWsTas;
	}

	/**
	 * @return the mWsTas session service
	 */
	public WSITasAuthorization getWsTasSession() {
		return mWsTasSession;
	}

	/**
	 * @return the mWsCas
	 */
	public WSICentralApplicationServer getWsCas() {
		return mWsCas;
	}





	/**
	 * Adds default headers for all requests.
	 */
	public static class VersionRequestInterceptor implements RequestInterceptor {
		/**
		 * Copied from the provider at construction and sent unchanged on every request afterwards.
		 */
		public final String apiVersion;
		public final String deviceInfo;

		public VersionRequestInterceptor(final SessionProvider sessionProvider) {
			super();

			this.apiVersion = sessionProvider.getApiVersion();
			this.deviceInfo = sessionProvider.getDeviceInfo();
		}

		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("X-EVALARM-API-VERSION", this.apiVersion);
			request.addHeader("x-evalarm-device-spec", this.deviceInfo);

		}
	}


	/**
	 * Adds also session to request.
	 */
	public static class SessionAndVersionRequestInterceptor implements RequestInterceptor {
		public final SessionProvider sessionProvider;
		public final String apiVersion;
		public final String deviceInfo;

		public SessionAndVersionRequestInterceptor(final SessionProvider sessionProvider) {
			super();
			this.sessionProvider = sessionProvider;
			this.apiVersion = sessionProvider.getApiVersion();
			this.deviceInfo = sessionProvider.getDeviceInfo();
		}

		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("X-EVALARM-API-VERSION", this.apiVersion);
			request.addHeader("x-evalarm-device-spec", this.deviceInfo);
			// Read on each request, so a session set after login is used without rebuilding the
			// service. When there is no session, the header is left out.
			NetSession session = this.sessionProvider.getActiveSession();
			if (session != null) {
				request.addHeader("X-EVALARM-API-SESSION", session.id);
			}
		}
	}

	/**
	 * Intercepts server calls in order to detect when a user must login again and
	 * server answers to detect if our app version is still compatible or a new version
	 * should be installed, and if another TAS server is preferred.
	 * Evaluates http headers X-EVALARM-API-VERSION and x-eva-preferred-tas.
	 */
	public class InterceptingOkClient extends MyOk3Client {
		/**
		 * The client's API version, given when initDynamicWebservices builds this client; execute
		 * compares it with the server's version header.
		 */
		public String apiVersion;

		public InterceptingOkClient(OkHttpClient okClient, String apiVersion) {
			super(okClient);
			this.apiVersion = apiVersion;
		}

		@Override
		public Response execute(Request request) {
			// A request is sent only if its URL is a login or guest registration URL, or it
			// carries the session header. Otherwise null is returned and no network call is made.
			Response response = null;
			//login and guest registration need no session
			boolean executeRequest=isValidURL(request.getUrl());
			//check if we have a session
			for(Header header:request.getHeaders()){
				try{
					// Matches the exact header name that SessionAndVersionRequestInterceptor adds
					// when a session is active.
					if(header.getName().equals("X-EVALARM-API-SESSION")){
						executeRequest=true;
						break;
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			if(executeRequest){
				response = super.execute(request);
			} else{
				// Auto re-login is requested only when a user counts as logged in; a session-less
				// call made before any login is dropped silently.
				if(WebServicesFactory.this.sessionProvider.isUserLoggedIn()){//show this error only when a user is logged in
					System.out.println("NO SESSION: "+ request.getUrl());
					if(WebServicesFactory.this.eventBus!=null) //eventbus may be null
						WebServicesFactory.this.eventBus.post(new RequestAutoReLogin());
				}
			}
			if (response != null) {

				Response result = response;
				// Returns at the first version header or preferred-tas header it meets, so if a
				// response has both, only the one listed first is handled.
				for (final Header header : result.getHeaders()) {
					try {
						if (header.getName().toLowerCase(Locale.ENGLISH)
								.equalsIgnoreCase(
										"X-EVALARM-API-VERSION".toLowerCase(Locale.ENGLISH))) {
							String version = header.getValue();
							// Only the first two dot-separated parts are compared, after trimming.
							// For client "2.4.0", server "2.3.1" differs in the second part and
							// raises an upgrade event, while server "2.4.9" does not.
							String[] serverVersion = version.split("\\.");
							String[] clientVersion = apiVersion.split("\\.");

							//two main number part of version must match
							if ((serverVersion[0].trim().equals(clientVersion[0].trim()) == false)
							|| (serverVersion[1].trim().equals(clientVersion[1].trim()) == false)) {
								// Sticky, so a subscriber that registers after this response still
								// gets the upgrade notice.
								WebServicesFactory.this.eventBus.postSticky(new AppUpgradeRequired(null));

							}
							return result;
						} else if(header.getName().toLowerCase(Locale.ENGLISH)
								.equalsIgnoreCase("x-eva-preferred-tas".toLowerCase(Locale.ENGLISH))){
							WebServicesFactory.this.eventBus.post(new ChangeTasServer(header.getValue()));
							return result;
						}
					} catch (Exception e) {
						// Any exception here, such as a server version "2" with no dot that breaks
						// the index, is printed, and the loop goes on to the next header.
						System.out.println(e.toString());
					}
				}
				return result;
			}
			return response;
		}

		 }

	public final boolean isValidURL(String url){

        return (url!=null &&
                (url.contains("/sessions") || url.contains("/users/guests")));
	}

}
