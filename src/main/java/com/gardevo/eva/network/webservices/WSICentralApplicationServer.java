/*
 * Retrofit interface for the central server lookup: PATCH calls under /servers/tas/ and
 * /servers/tws/ for a namespace return NetServerHosts, either through a Callback or, for tas,
 * synchronously.
 */
package com.gardevo.eva.network.webservices;

import com.gardevo.eva.network.model.response.NetServerHosts;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.http.PATCH;
import retrofit.http.Path;

public interface WSICentralApplicationServer {

    @PATCH("/servers/tas/{namespace}")
    void getServerUrl(@Path("namespace") String namespace, Callback<NetServerHosts> retorno);

    @PATCH("/servers/tas/{namespace}")
    NetServerHosts getServerUrl(@Path("namespace") String namespace) throws RetrofitError;


    @PATCH("/servers/tws/{namespace}")
    void getServerTWSUrl(@Path("namespace") String namespace, Callback<NetServerHosts> retorno);

}
