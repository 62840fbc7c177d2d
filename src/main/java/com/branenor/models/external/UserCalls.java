package com.branenor.models.external;

import android.content.Context;
import android.util.Base64;

import com.branenor.domain.Client;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.interfaces.OnAsyncDone;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles user calls to the REST interface.
 */
public class UserCalls extends Client<UserCalls> {
    /**
     * Constructs the class.
     *
     * @param con    The context of the object
     * @param caller A reference to the calling caller implementing the interface
     */
    public UserCalls(Context con, OnAsyncDone caller) {
        super(con, caller);
    }

    private String[] dataString;
    private FlexUser userToUpdate;

    /**
     * Holds the tag of the most recent request, which is returned with whichever reply arrives
     * next.
     */
    protected int returnTag;

    /**
     * Logs a user in.
     *
     * @param email    The email of the user
     * @param password The password of the user
     * @param tag      The tag identifying the call
     */
    public void getAuthorize(String email, String password, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users/authorize", "getAuthorizeReturn", REST.TYPES.POST,
                new BasicNameValuePair("email", email),
                new BasicNameValuePair("password", password));
    }

    /**
     * Receives the callback from the async call; reports the token.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getAuthorizeReturn(JSONArray ja, ConnectionStatus resultCode) {
        reportString(ja, resultCode, "token");
    }

    /**
     * Registers this client with the user's token.
     *
     * @param token The token given by getAuthorize
     * @param tag   The tag identifying the call
     */
    public void registerClient(String token, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/clients", "registerClientReturn", REST.TYPES.POST,
                new BasicNameValuePair("token", token));
    }

    /**
     * Reports the string under key in the first object of a successful reply, or FAILURE.
     */
    private void reportString(JSONArray ja, ConnectionStatus resultCode, String key) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, ja.getJSONObject(0).getString(key));
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Receives the callback from the async call; reports the client id and the client token.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void registerClientReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                String id = ja.getJSONObject(0).getString("clientid");
                String clientToken = ja.getJSONObject(0).getString("clienttoken");
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, id, clientToken);
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Sends the push registration id of the device.
     *
     * @param regId The registration id
     * @param tag   The tag identifying the call
     */
    public void sendRegId(String regId, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users/regid", "sendRegIdReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("regid", regId));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void sendRegIdReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Gets the newest app version from the service.
     *
     * @param tag The tag identifying the call
     */
    public void checkAppVersion(int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/version", "checkAppVersionReturn", REST.TYPES.GET);
    }

    /**
     * Receives the callback from the async call; reports the version as a string.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void checkAppVersionReturn(JSONArray ja, ConnectionStatus resultCode) {
        reportString(ja, resultCode, "version");
    }

    /**
     * Gets the logged-in user.
     *
     * @param tag The tag identifying the call
     */
    public void getFlexUser(int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users", "getFlexUserReturn", REST.TYPES.GETSECURE);
    }

    /**
     * Receives the callback from the async call; reports the FlexUser.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getFlexUserReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                FlexUser user = new FlexUser();
                user.setFlexUserWithJSON(ja.getJSONObject(0));
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, user);
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Updates the names of the user.
     *
     * @param user      The user to update
     * @param newValues The new first and last name, in that order
     * @param tag       The tag identifying the call
     */
    public void updateFlexUser(FlexUser user, String[] newValues, int tag) {
        returnTag = tag;
        // The user and the values are kept so the reply handler can copy them into the user
        // once the server accepts them.
        userToUpdate = user;
        dataString = newValues;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users", "updateFlexUserReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("firstname", newValues[0]),
                new BasicNameValuePair("lastname", newValues[1]));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void updateFlexUserReturn(JSONArray ja, ConnectionStatus resultCode) {
        if (resultCode == ConnectionStatus.SUCCESS) {
            userToUpdate.setFirstname(dataString[0]);
            userToUpdate.setLastname(dataString[1]);
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.SUCCESS);
        } else {
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Uploads a profile picture.
     *
     * @param path The path of the picture file
     * @param tag  The tag identifying the call
     */
    public void uploadProfilePicture(String path, int tag) {
        returnTag = tag;
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
        } catch (IOException e) {
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            return;
        }
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users/picture", "uploadProfilePictureReturn", REST.TYPES.POSTSECURE,
                new BasicNameValuePair("picture", Base64.encodeToString(bytes, Base64.NO_WRAP)));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void uploadProfilePictureReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Asks for a token to sign up with; fails with 420 while sign-up is closed.
     *
     * @param tag The tag identifying the call
     */
    public void requestSignupToken(int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users/signup", "requestSignupTokenReturn", REST.TYPES.GET);
    }

    /**
     * Receives the callback from the async call; reports the sign-up token.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void requestSignupTokenReturn(JSONArray ja, ConnectionStatus resultCode) {
        reportString(ja, resultCode, "token");
    }

    /**
     * Creates a new user.
     *
     * @param firstname   The first name
     * @param lastname    The last name
     * @param email       The email to log in with
     * @param password    The password
     * @param signupToken The token given by requestSignupToken
     * @param tag         The tag identifying the call
     */
    public void createNewUser(String firstname, String lastname, String email, String password, String signupToken, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/users", "createNewUserReturn", REST.TYPES.POST,
                new BasicNameValuePair("firstname", firstname),
                new BasicNameValuePair("lastname", lastname),
                new BasicNameValuePair("email", email),
                new BasicNameValuePair("password", password),
                new BasicNameValuePair("signuptoken", signupToken));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void createNewUserReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    @Override
    public void RequestDone(JSONArray ja, ConnectionStatus resultCode, String methodToInvoke) {
        super.invokeReturn(this, ja, resultCode, methodToInvoke);
    }
}
