package com.solnevel.conductor.extras;

/**
 * Global values of the app. The server addresses default to the replacement server of stubs/ on
 * this machine; tests point them elsewhere.
 */
public class VariablesGlobales {

    private static String urlApi = "http://localhost:8089/";
    private static String urlSocket = "ws://localhost:8089/socket";
    private static int numIdAplicativo = 1;

    public static String getUrlApi() {
        return urlApi;
    }

    public static void setUrlApi(String urlApi) {
        VariablesGlobales.urlApi = urlApi;
    }

    public static String getUrlSocket() {
        return urlSocket;
    }

    public static void setUrlSocket(String urlSocket) {
        VariablesGlobales.urlSocket = urlSocket;
    }

    public static int getNumIdAplicativo() {
        return numIdAplicativo;
    }

    public static void setNumIdAplicativo(int numIdAplicativo) {
        VariablesGlobales.numIdAplicativo = numIdAplicativo;
    }
}
