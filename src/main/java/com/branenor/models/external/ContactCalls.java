package com.branenor.models.external;

import android.content.Context;

import com.branenor.domain.Client;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.Contact;
import com.branenor.domain.Note;
import com.branenor.interfaces.OnAsyncDone;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles contact and note calls to the REST interface.
 */
public class ContactCalls extends Client<ContactCalls> {
    /**
     * Constructs the class.
     *
     * @param con    The context of the object
     * @param caller A reference to the calling caller implementing the interface
     */
    public ContactCalls(Context con, OnAsyncDone caller) {
        super(con, caller);
    }

    /**
     * Holds the tag of the most recent request, which is returned with whichever reply arrives
     * next.
     */
    protected int returnTag;

    /**
     * Gets all contacts of the user.
     *
     * @param tag The tag identifying the call
     */
    public void getAllContacts(int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts", "getAllContactsReturn", REST.TYPES.GETSECURE);
    }

    /**
     * Receives the callback from the async call; reports the contacts as the Contact array itself.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getAllContactsReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                Contact[] cons = new Contact[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    Contact temp = new Contact();
                    temp.setContactWithJSON(ja.getJSONObject(i));
                    cons[i] = temp;
                }
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, cons);
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Updates a contact.
     *
     * @param id      The id of the contact
     * @param name    The name
     * @param company The company name
     * @param email   The email
     * @param phone   The phone number
     * @param tag     The tag identifying the call
     */
    public void updateContact(int id, String name, String company, String email, String phone, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts", "updateContactReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("contactid", "" + id),
                new BasicNameValuePair("name", name),
                new BasicNameValuePair("companyname", company),
                new BasicNameValuePair("email", email),
                new BasicNameValuePair("phone", phone));
    }

    /**
     * Receives the callback from the async call; reports the saved contact's JSONObject.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void updateContactReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, ja.getJSONObject(0));
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Deletes a contact.
     *
     * @param contact The contact to delete
     * @param tag     The tag identifying the call
     */
    public void deleteContact(Contact contact, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts", "deleteContactReturn", REST.TYPES.DELETESECURE,
                new BasicNameValuePair("contactid", "" + contact.getId()));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void deleteContactReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Gets the notes of a contact.
     *
     * @param contact The contact to load for
     * @param tag     The tag identifying the call
     */
    public void getAllNotesAttachedToContact(Contact contact, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts/notes", "getAllNotesAttachedToContactReturn", REST.TYPES.GETSECURE,
                new BasicNameValuePair("contactid", "" + contact.getId()));
    }

    /**
     * Receives the callback from the async call; reports the notes as the Note array itself,
     * empty when there are none.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void getAllNotesAttachedToContactReturn(JSONArray ja, ConnectionStatus resultCode) {
        OnAsyncDone callingObject = getOnCompleteToCall();
        if (resultCode == ConnectionStatus.SUCCESS) {
            try {
                Note[] notes = new Note[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    Note temp = new Note();
                    temp.setNoteWithJSON(ja.getJSONObject(i));
                    notes[i] = temp;
                }
                callingObject.recieveReturnData(returnTag, ConnectionStatus.SUCCESS, notes);
            } catch (JSONException e) {
                callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
            }
        } else {
            callingObject.recieveReturnData(returnTag, ConnectionStatus.FAILURE);
        }
    }

    /**
     * Adds a note to a contact.
     *
     * @param contact The contact to add to
     * @param text    The text of the note
     * @param tag     The tag identifying the call
     */
    public void addNoteToContact(Contact contact, String text, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts/notes", "addNoteToContactReturn", REST.TYPES.POSTSECURE,
                new BasicNameValuePair("contactid", "" + contact.getId()),
                new BasicNameValuePair("text", text));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void addNoteToContactReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    /**
     * Updates the text of a note.
     *
     * @param contact The contact holding the note
     * @param noteId  The id of the note
     * @param text    The new text
     * @param tag     The tag identifying the call
     */
    public void updateNote(Contact contact, int noteId, String text, int tag) {
        returnTag = tag;
        AsyncRequest.call(this, "https://rest.cardservice.example/api/contacts/notes", "updateNoteReturn", REST.TYPES.PUTSECURE,
                new BasicNameValuePair("contactid", "" + contact.getId()),
                new BasicNameValuePair("noteid", "" + noteId),
                new BasicNameValuePair("text", text));
    }

    /**
     * Receives the callback from the async call.
     *
     * @param ja         The JSONArray containing the return data
     * @param resultCode The results code the method returns
     */
    public void updateNoteReturn(JSONArray ja, ConnectionStatus resultCode) {
        this.getOnCompleteToCall().recieveReturnData(returnTag, resultCode);
    }

    @Override
    public void RequestDone(JSONArray ja, ConnectionStatus resultCode, String methodToInvoke) {
        super.invokeReturn(this, ja, resultCode, methodToInvoke);
    }
}
