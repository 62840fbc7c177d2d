package com.branenor.models.external;

import android.content.Context;

import com.branenor.domain.BusinessCard;
import com.branenor.domain.Client;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexAddress;
import com.branenor.domain.ShareType;
import com.branenor.domain.Widget;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles business card calls to the REST interface.
 */
public class BusinesscardCalls extends Client<BusinesscardCalls> {
    /**
     * Constructs the class.
     *
     * @param con    The context of the object
     * @param caller A reference to the calling caller implementing the interface
     */
    public BusinesscardCalls(Context con, OnAsyncDone caller) {
        super(con, caller);
    }

    /**
     * Shares a BC via email or SMS.
     *
     * @param card           The card to be shared
     * @param incType        The type of share to be made
     * @param contact        The email OR phone number to be send to
     * @param name           The name to be put on the card
     * @param company        The company the BC holder works in
     * @param note           A possible text-note sent along with the BC
     * @param shareLatitude  The latitude where the share is made counted for
     * @param shareLongtitude The longtitude where the share is made counted for
     * @param tag            The tag identifying the call
     */
    public void shareCard(BusinessCard card, ShareType incType, String contact, String name, String company, String note, double shareLatitude, double shareLongtitude, int tag) {
        // The tag is stored on the instance because the reply arrives later in shareCardReturn,
        // which has only the JSON and the status to work with.
        returnTag = tag;

        String type = "";
        String contactKey = "";
        String lContant = contact;
        // For a ShareType other than email or SMS, both type and contactKey stay empty strings and
        // the contact is sent under an empty key.
        if (incType == ShareType.TYPE_EMAIL) {
            type = "email";
            contactKey = "email";
            // Email addresses are lowercased with the default locale; phone numbers are sent
            // exactly as given.
            lContant = contact.toLowerCase(Locale.getDefault());
        } else if (incType == ShareType.TYPE_SMS) {
            type = "sms";
            contactKey = "phonenumber";
        }

        // The third argument is the name of the method that receives the reply, so it must match a
        // public method on this class with the parameters (JSONArray, ConnectionStatus); renaming
        // the callback without changing this string disconnects the reply.
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/share", "shareCardReturn", REST.TYPES.POSTSECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()),
                new BasicNameValuePair("name", name),
                new BasicNameValuePair("note", note),
                new BasicNameValuePair("companyname", company),
                new BasicNameValuePair(contactKey, lContant),
                new BasicNameValuePair("sharetype", type),
                new BasicNameValuePair("geolocation", shareLatitude + "," + shareLongtitude));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode ConnectionSatus stating successfull results
     */
    public void shareCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        // Every path through this method reports exactly once to the caller, either with data or
        // as FAILURE.
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            if (ja.length() > 0) {
                try {
                    String returnUrl = ja.getJSONObject(0).getString("url");
                    // Only SMS shares return the stored phone number and name, because the caller
                    // has to send the message itself; all other types return just the URL.
                    if (ja.getJSONObject(0).getString("type").equals("sms")) {
                        String phNr = "";
                        String name = "";
                        JSONArray storedData = ja.getJSONObject(0).getJSONArray("storeddata");
                        // If an entry type appears more than once, the last value wins; a missing
                        // entry leaves the value as an empty string.
                        for (int i = 0; i < storedData.length(); i++) {
                            if (storedData.getJSONObject(i).getString("type").equals("phonenumber"))
                                phNr = storedData.getJSONObject(i).getString("value");
                            if (storedData.getJSONObject(i).getString("type").equals("name"))
                                name = storedData.getJSONObject(i).getString("value");
                        }
                        callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, returnUrl, phNr, name);
                    } else {
                        callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, returnUrl);
                    }
                } catch (JSONException e) {
                    callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                }
            } else {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    private String[] dataString;
    private BusinessCard bcToUpdate;

    /**
     * Holds the tag of the most recent request, which is returned with whichever reply arrives
     * next.
     */
    protected int returnTag;

    /**
     * Gets a list of the widgets that can be added to the card.
     *
     * @param card   The card to load for
     * @param returnTag The tag identifying the call
     */
    public void getWidgetsForCard(BusinessCard card, int returnTag) {
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/widgets.json", "getWidgetsForCardReturn", REST.TYPES.GETSECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getWidgetsForCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        // Only a successful reply with a parseable "addable" array carries widgets; a parse error
        // reports FAILURE, and every other case reports the original resultCode with no data.
        if (resultCode == ConnectionStatus.SUCCESS) {
            if (ja != null) {
                if (ja.length() > 0) {
                    try {
                        JSONArray avaliableWids = ja.getJSONObject(0).getJSONArray("addable");
                        // An empty "addable" array yields a zero-length array, not a missing
                        // argument.
                        Object[] tempWids = new Widget[avaliableWids.length()];
                        for (int i = 0; i < avaliableWids.length(); i++) {
                            Widget tempWid = new Widget();
                            tempWid.setWidgetWithJSON(avaliableWids.getJSONObject(i));
                            tempWids[i] = tempWid;
                        }
                        getOnCompleteToCall().recieveReturnData(returnTag, resultCode, tempWids);
                    } catch (JSONException e) {
                        this.getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                    }
                } else {
                    this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
                }
            } else {
                this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
            }
        } else {
            this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
        }
    }

    /**
     * Sorts the widgets on a BC.
     *
     * @param card      The card to reorder
     * @param wIds      The new placement of widgets identified as widgetIds in an array
     * @param returnTag The tag identifying the call
     */
    public void sortWidgetsForCard(BusinessCard card, String[] wIds, int returnTag) {
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/widgets/sort.json", "sortWidgetsForCardReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("sortorder", "" + Arrays.toString(wIds).replace(" ", "")),
                new BasicNameValuePair("bcid", "" + card.getBcId()));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultcode The results code the method returns
     */
    public void sortWidgetsForCardReturn(JSONArray ja, ConnectionStatus resultcode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultcode);
    }

    /**
     * Deletes a BC.
     *
     * @param card      The card to delete
     * @param returnTag The tag identifying the call
     */
    public void deleteBusinessCard(BusinessCard card, int returnTag) {
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards", "deleteBusinessCardReturn", REST.TYPES.DELETESECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void deleteBusinessCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Adds a BC.
     *
     * @param returnTag The tag identifying the call
     */
    public void addBusinessCard(int returnTag) {
        // No card data is sent; the server creates the card and its reply is parsed into a new
        // BusinessCard.
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards", "addBusinessCardReturn", REST.TYPES.POSTSECURE);
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void addBusinessCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        if (resultCode == ConnectionStatus.SUCCESS) {
            // An empty reply array produces no callback at all.
            if (ja.length() > 0) {
                try {
                    BusinessCard tempCard = new BusinessCard();
                    JSONObject jo = ja.getJSONObject(0);
                    tempCard.setBusinessCardWithJSON(jo);
                    this.getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.SUCCESS, tempCard);
                } catch (JSONException e) {
                    this.getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                }
            }
        } else {
            this.getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Adds a widget to the BC.
     *
     * @param card          The card to add to
     * @param addableWidget The widget to be added
     * @param returnTag     The tag identifying the call
     */
    public void addWidgetToCard(BusinessCard card, Widget addableWidget, int returnTag) {
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/widget.json", "addWidgetToCardReturn", REST.TYPES.POSTSECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()),
                new BasicNameValuePair("widgetname", addableWidget.getName().toLowerCase(Locale.getDefault())));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void addWidgetToCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        if (resultCode == ConnectionStatus.SUCCESS) {
            if (ja != null) {
                // A null or empty reply on success produces no callback; parse errors are reported
                // as FAILURE.
                if (ja.length() > 0) {
                    try {
                        JSONObject jOb = ja.getJSONObject(0);
                        Widget addedWidget = new Widget();
                        addedWidget.setWidgetWithJSON(jOb);
                        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode, addedWidget);
                    } catch (JSONException e) {
                        this.getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                    }
                }
            }
        } else {
            // Non-success statuses are passed through unchanged rather than mapped to FAILURE.
            this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
        }
    }

    /**
     * Deletes a widget from the BC.
     *
     * @param card The card to remove from
     * @param widget The widget to be removed
     * @param nTag   The tag identifying the call
     */
    public void deleteWidgetFromCard(BusinessCard card, Widget widget, int nTag) {
        this.returnTag = nTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/widget.json", "deleteWidgetFromCardCallback", REST.TYPES.DELETESECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()),
                new BasicNameValuePair("widgetid", "" + widget.getWidgetId()));
    }

    /**
     * Receives the callback from the async call.
     * @param ja The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void deleteWidgetFromCardCallback(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Sets a card as the active one.
     *
     * @param card      The card to set as active
     * @param returnTag The tag identifying the call
     */
    public void setCardAsActive(BusinessCard card, int returnTag) {
        this.returnTag = returnTag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards.json", "setCardAsActiveReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("bcid", "" + card.getBcId()),
                new BasicNameValuePair("active", "true"));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void setCardAsActiveReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Signs a callback URL to a widget editing URL.
     *
     * @param wid       The widget to sign the URL for
     * @param returnTag The tag identifying the calling
     */
    public String signingWidgetEditUrl(Widget wid, int returnTag) {
        // Setting returnTag here has no effect on this method's result, since the signed URL is
        // returned directly rather than through a callback.
        this.returnTag = returnTag;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("editurl", wid.getEditUrl());
        // The stored time stamp is divided by 1000, so a value of 1700000000123 becomes
        // 1700000000; the signing call receives whole seconds.
        Long timeStamp = LocalOperations.getValidTimeStamp(this.getCon()) / 1000;
        String s = "";
        try {
            HttpGet getter = REST.getsecure(wid.getEditUrl(), params, this.getClientId(), this.getClientToken(), timeStamp);
            // Any exception during signing leaves s empty, so callers receive "" rather than an
            // exception and must check for it.
            s = getter.getURI().toASCIIString();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Signs the viewing-URL to use in a webview.
     *
     * @param cardUrl The card to preview
     * @return String The URL prpared for showing in a webview
     */
    public String getPreviewUrl(String cardUrl) {
        Map<String, Object> params = new LinkedHashMap<>();
        // The request is signed with an empty parameter map, so only the URL, client credentials
        // and time stamp enter the signature.
        Long timeStamp = LocalOperations.getValidTimeStamp(this.getCon()) / 1000;
        String s = "";
        try {
            HttpGet getter = REST.getsecure(cardUrl, params, this.getClientId(), this.getClientToken(), timeStamp);
            s = getter.getURI().toASCIIString();
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * downloads a card with a given card ID.
     *
     * @param bcid The card to load
     * @param tag The tag identifying the calling
     */
    public void getSpecificBusinessCard(int bcid, int tag) {
        this.returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards", "getSpecificBusinessCardReturn", REST.TYPES.GETSECURE,
                new BasicNameValuePair("bcid", "" + bcid));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getSpecificBusinessCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        BusinessCard temp;

        OnAsyncDone callingObject = getOnCompleteToCall();
        // The reply is dropped when no caller is registered; an empty array on success also
        // produces no callback.
        if (callingObject != null) {
            if (resultCode == ConnectionStatus.SUCCESS) {
                if (ja.length() > 0) {
                    temp = new BusinessCard();
                    JSONObject jo;
                    try {
                        jo = ja.getJSONObject(0);
                        temp.setBusinessCardWithJSON(jo);
                        callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, temp);
                    } catch (JSONException e) {
                        callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                    }
                }
            } else {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        }
    }

    /**
     * Gets all BCs for a user.
     *
     * @param tag The tag identifying the calling
     */
    public void getBcs(int tag) {
        this.returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards", "getBcsReturn", REST.TYPES.GETSECURE);
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getBcsReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        // An empty reply array is reported as SUCCESS with a zero-length BusinessCard array; a
        // null array is reported as FAILURE.
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                if (ja != null) {
                    // The cards keep the server's order; one malformed entry fails the whole list.
                    BusinessCard[] bcs = new BusinessCard[ja.length()];
                    for (int i = 0; i < ja.length(); i++) {
                        BusinessCard temp = new BusinessCard();
                        temp.setBusinessCardWithJSON(ja.getJSONObject(i));
                        bcs[i] = temp;
                    }
                    callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, bcs);
                } else {
                    callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
                }
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else if (resultCode == ConnectionStatus.FAILURE)
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
    }

    /**
     * Updates parameters for a card.
     *
     * @param bcToUpdate The card to update
     * @param newValues  The values to be updated in an array, ordered as BusinessCard
     * @param tag        The tag identifying the calling
     */
    public void updateBusinessCard(BusinessCard bcToUpdate, String[] newValues, int tag) {
        // newValues must hold at least eight entries in this fixed order: card name, email,
        // mobile, direct, www, position, company name and notes.
        this.returnTag = tag;
        this.bcToUpdate = bcToUpdate;
        // The values and the card are kept so the reply handler can copy them into the local card
        // once the server accepts them.
        dataString = newValues;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards", "updateBusinessCardReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("bcid", "" + bcToUpdate.getBcId()),
                new BasicNameValuePair("cardname", newValues[0]),
                new BasicNameValuePair("email", newValues[1]),
                new BasicNameValuePair("mobile", newValues[2]),
                new BasicNameValuePair("direct", newValues[3]),
                new BasicNameValuePair("www", newValues[4]),
                new BasicNameValuePair("position", newValues[5]),
                new BasicNameValuePair("companyname", newValues[6]),
                new BasicNameValuePair("notes", newValues[7]));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void updateBusinessCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        // The local card is changed only after a successful reply, copying the same eight
        // positions that were sent.
        if (resultCode == ConnectionStatus.SUCCESS) {
            bcToUpdate.setBcTitle(dataString[0]);
            bcToUpdate.setEmail(dataString[1]);
            bcToUpdate.setMobile(dataString[2]);
            bcToUpdate.setDirect(dataString[3]);
            bcToUpdate.setHomepage(dataString[4]);
            bcToUpdate.setTitleAtFirm(dataString[5]);
            bcToUpdate.setCompany(dataString[6]);
            bcToUpdate.setFewWords(dataString[7]);
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.SUCCESS);
        } else if (resultCode == ConnectionStatus.FAILURE) {
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Loads the URL for a specified BC.
     *
     * @param bc  The card to load for
     * @param tag The tag identifying the calling
     */
    public void getCardUrl(BusinessCard bc, int tag) {
        this.returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/view", "getCardUrlReturn", REST.TYPES.GETSECURE,
                new BasicNameValuePair("bcid", "" + bc.getBcId()));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getCardUrlReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                // A null or empty reply on success produces no callback.
                if (ja != null && ja.length() > 0) {
                    String cardUrl = ja.getJSONObject(0).getString("url");
                    callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, cardUrl);
                }
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else if (resultCode == ConnectionStatus.FAILURE) {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Updates the address of the selected BC.
     *
     * @param card        The card to be updated
     * @param newAdrValues The new values in the form of a FlexAddress-object
     * @param tag         The tag identifying the calling
     */
    public void updateAdrOnCard(BusinessCard card, FlexAddress newAdrValues, int tag) {
        returnTag = tag;
        // The card is stored in bcToUpdate, but the reply handler only reports the confirmed
        // address and leaves the card unchanged.
        bcToUpdate = card;
        // This endpoint uses "bc_id" with an underscore, unlike the "bcid" key used by the other
        // calls.
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/address", "updateAdrOnCardReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("bc_id", "" + card.getBcId()),
                new BasicNameValuePair("address_id", "" + newAdrValues.getId()),
                new BasicNameValuePair("country", "" + newAdrValues.getCountryId()),
                new BasicNameValuePair("city", newAdrValues.getCity()),
                new BasicNameValuePair("state", newAdrValues.getState()),
                new BasicNameValuePair("address", newAdrValues.getAdr1()),
                new BasicNameValuePair("address2", newAdrValues.getAdr2()),
                new BasicNameValuePair("postalcode", newAdrValues.getZip()));
    }

    /**
     * Receives the callback from the async call.
     * @param ja The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void updateAdrOnCardReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();

        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                FlexAddress adrConfirmed = new FlexAddress();
                // An empty reply still reports SUCCESS, with a FlexAddress that has not been
                // filled in.
                if (ja.length() > 0) {
                    adrConfirmed.setAddressWithJSON(ja.getJSONObject(0));
                }
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, adrConfirmed);
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else if (resultCode == ConnectionStatus.FAILURE) {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Gets the list of countries, returned as a JSON string.
     *
     * @param tag The tag identifying the calling
     */
    public void getCountries(int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/businesscards/countries.json", "getCountriesReturn", REST.TYPES.GETSECURE);
    }

    /**
     * Receives the callback from the async call.
     * @param ja The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getCountriesReturn(JSONArray ja, ConnectionStatus resultCode) {
        // The raw reply array is passed on as a JSON string for the caller to parse.
        if (resultCode == ConnectionStatus.SUCCESS)
            getOnCompleteToCall().recieveReturnData(returnTag, resultCode, ja.toString());
        else
            getOnCompleteToCall().recieveReturnData(returnTag, ConnectionStatus.FAILURE);
    }

    @Override
    public void RequestDone(JSONArray ja, ConnectionStatus resultCode, String methodToInvoke) {
        // Routes each finished request to the callback method named in the AsyncRequest.call for
        // that request.
        super.invokeReturn(this, ja, resultCode, methodToInvoke);
    }
}
