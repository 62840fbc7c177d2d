/*
 * Abstract base for web-service clients. The self-bounded type parameter lets invokeReturn take
 * the concrete subclass. The constructor loads the stored client ID and token from LocalOperations
 * and keeps the completion callback. A subclass receives results through RequestDone and can pass
 * them on with invokeReturn, which uses reflection to call a method named by a string taking
 * (JSONArray, ConnectionStatus). invokeReturn logs every reflection failure instead of throwing.
 */
package com.branenor.domain;

import android.content.Context;
import android.util.Log;

import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;

public abstract class Client<T extends Client<T>> {
    public static final String BASEURL = "https://cards.example";

    /**
     * Two address bases, one for the site and one for the REST API.
     */
    public static final String APIBASE = "https://rest.cards.example/api";
    public static final double CLIENT_VERSION = 2.0;
    public static final double API_VERSION = 1.0;
    private String clientId;
    private String clientToken;
    private OnAsyncDone onCompleteCall;
    private Context con;

    /**
     * Start constructor fetch client id and token via LocalOperations
     *
     * @param con
     */
    public Client(Context con, OnAsyncDone caller) {
        // The context is stored only inside this branch, together with the ID and token.
        if (this.getClientId() == null || this.getClientId().equals("")) {
            // Element 0 is used as the client ID and element 1 as the token.
            String[] data = LocalOperations.getClientIdAndToken(con);
            this.setClientId(data[0]);
            this.setClientToken(data[1]);
            this.setCon(con);
        }
        // Stored on every path, so getOnCompleteToCall returns whatever callback was passed in,
        // null included.
        this.onCompleteCall = caller;
    } //end Client()

    /**
     * abstract AsyncDone
     *
     * @param ja
     */
    public abstract void RequestDone(JSONArray ja, ConnectionStatus resultCode, String methodToInvoke);

    public OnAsyncDone getOnCompleteToCall() {
        return onCompleteCall;
    } //end getOnCompleteToCall();

    public String getClientToken() {
        return clientToken;
    } //end getClientToken();

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    } //end setClientToken();

    public String getClientId() {
        return clientId;
    } //end getClientId()

    public void setClientId(String clientId) {
        this.clientId = clientId;
    } //end setClientId();

    public Context getCon() {
        return con;
    } //end getCon();

    public void setCon(Context con) {
        this.con = con;
    } //end setCon();

    /**
     * An empty methodToInvoke does nothing. Otherwise getDeclaredMethod searches only the methods
     * declared on cla's runtime class, not inherited ones, and setAccessible lets private methods
     * be called. For example, "onCards" calls cla.onCards(ja, resultCode).
     */
    public void invokeReturn(T cla, JSONArray ja, ConnectionStatus resultCode, String methodToInvoke) {
        Method method;

        try {
            if (methodToInvoke.length() > 0) {
                method = cla.getClass().getDeclaredMethod(methodToInvoke, JSONArray.class, ConnectionStatus.class);
                method.setAccessible(true);
                method.invoke(cla, ja, resultCode);
            } //end if
        } catch (NoSuchMethodException noSuchMeth) {
            Log.e("GeneralWebserviceCaller - Method exception: ", "Couldn't find " + methodToInvoke + "Return");
        } catch (IllegalArgumentException noIllegalArgument) {
            Log.e("Client: ", noIllegalArgument.toString());
        } catch (IllegalAccessException noIllegalAccess) {
            Log.e("Client: ", noIllegalAccess.toString());
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the called method arrive wrapped, and the log shows the
            // original cause.
            Log.e("Client: ", "method:" + methodToInvoke + "\n" + e.getTargetException());
        } //end try
    } //end invokeReturn();
} //end Client();
