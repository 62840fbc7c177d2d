/*
 * Business card model that is filled from a server JSON object, copied, and sorted.
 * setBusinessCardWithJSON sets every field, derives the group name from the card type, builds the
 * address list, and puts a fixed "Details" widget in front of the server widgets before sorting
 * them. Most text setters ignore the literal string "null", so a field keeps its earlier value;
 * for a new card that value is the empty string from the constructor. compareTo uses
 * Comparators.STANDARD, and BY_NAME and ONLY_GROUP give other orderings for lists of cards.
 */
package com.branenor.domain;

import android.telephony.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCard implements Serializable, Comparable<BusinessCard> {
    /**
     * The group name that ONLY_GROUP sorts first; the JSON parsing and the comparator use the same
     * text as a literal.
     */
    public static final String PERSONAL_CARD = "Personal";
    private static final long serialVersionUID = 1L;

    /**
     * bcID is the key that compareArrayWithArray matches on; -1 means it has not been set.
     */
    private int bcID;
    private int tagID;

    private String cardUID;

    private String bcTitle;
    private String email;
    private String mobile;
    private String direct;
    private String homepage;
    private String fewWords;
    private String titleAtFirm;
    private String company;
    private String groupName;
    private String groupCompany;

    private String cardType;

    private boolean isActiveCard;

    /**
     * These start as empty lists, so a new card never returns null from getWidgets or
     * getAddresses.
     */
    private ArrayList<Widget> widgets = new ArrayList<Widget>();
    private ArrayList<FlexAddress> addresses = new ArrayList<FlexAddress>();

    /**
     * Constructor.
     * The Constructor fill the attributes with an empty String, "" or -1 if it is an integer.
     * Includes isActiveCard with false as default value.
     */
    public BusinessCard() {
        // -1 for both IDs marks a card that has not been loaded from the server.
        this.bcID = -1;
        this.tagID = -1;

        this.setCardUID("");

        this.bcTitle = "";
        this.email = "";
        this.mobile = "";
        this.direct = "";
        this.homepage = "";
        this.fewWords = "";
        this.titleAtFirm = "";
        this.company = "";
        this.groupName = "";
        this.groupCompany = "";

        this.setCardType("");

        isActiveCard = false;
    } //end BusinessCard;

    /**
     * Constructor copy object
     *
     * @param card Object which we want.
     */
    public BusinessCard(BusinessCard card) {
        // Values are copied through the setters, but the source's own setters never stored "null",
        // so every field carries over.
        this.setBcTitle(card.getBcTitle());
        this.setBcID(card.getBcId());
        this.setTagID(card.getTagID());
        this.setCardUID(card.getCardUID());

        this.setActiveCard(card.isActiveCard);

        this.setCompany(card.getCompany());
        this.setMobile(card.getMobile());
        this.setDirect(card.getDirect());
        this.setEmail(card.getEmail());
        this.setHomepage(card.getHomepage());
        this.setTitleAtFirm(card.getTitleAtFirm());
        this.setFewWords(card.getFewWords());

        this.setCardType(card.getCardType());

        this.setGroupName(card.getGroupName());
        this.setGroupCompany(card.getGroupCompany());

        // The address list is shared by reference with the source card, so changes to it show in
        // both cards.
        this.setAddresses(card.getAddresses());

        ArrayList<Widget> tempArray = new ArrayList<Widget>();

        // Widgets, unlike addresses, go into a new list of new Widget(w) objects, so adding or
        // removing widgets on the copy leaves the source's list unchanged.
        for (Widget w : card.getWidgets()) {
            tempArray.add(new Widget(w));
        } //end for

        this.setWidgets(tempArray);
    } //end BusinessCard()

    @Override
    public int compareTo(BusinessCard b2) {
        // Natural ordering is the ascending STANDARD order, the one Collections.sort uses without
        // a comparator.
        return Comparators.STANDARD.compare(this, b2);
    } //end compareTo;

    /**
     * Setup the Business Card attributes with JSONObject, obj.
     *
     * @param obj Object which includes all business card details, like companyname, mobile, widgets etc.
     * @throws JSONException If a field is missing or of the wrong type
     */
    public void setBusinessCardWithJSON(JSONObject obj) throws JSONException {
        // A missing key or a wrong type aborts with JSONException at that point. Fields set before
        // it keep their new values, so a failed call can leave the card partly updated.
        try {
            this.setBcTitle(obj.getString("cardname"));
            this.setBcID(obj.getInt("id"));
            this.setTagID(obj.getInt("tagid"));
            this.setCardUID(obj.getString("carduid"));

            this.setActiveCard(obj.getBoolean("active"));

            this.setCompany(obj.getString("companyname"));
            // Both phone fields go through PhoneNumberUtils.formatNumber before being stored.
            this.setMobile(PhoneNumberUtils.formatNumber(obj.getString("mobile")));
            this.setDirect(PhoneNumberUtils.formatNumber(obj.getString("direct")));
            this.setEmail(obj.getString("email"));
            this.setHomepage(obj.getString("www"));
            this.setTitleAtFirm(obj.getString("position"));
            this.setFewWords(obj.getString("notes"));
            this.setCardType(obj.getString("cardType"));

            // Cards of type "PrivateCard" always land in the "Personal" group; the cardGroup key
            // is read only for other types.
            if (this.getCardType().equals("PrivateCard")) {
                this.setGroupName("Personal");
            } else {
                String groupName = obj.getString("cardGroup");
                // Upper-cases the first character; an empty cardGroup stays empty.
                this.setGroupName(groupName.isEmpty() ? groupName : ("" + groupName.charAt(0)).toUpperCase(Locale.getDefault()) + groupName.substring(1));
            } //end if

            // This key is optional; when it is absent the previous group company stays, which is
            // "" for a freshly constructed card.
            if (obj.has("cardGropCompany")) {
                this.setGroupCompany(obj.getString("cardGropCompany"));
            }

            ArrayList<FlexAddress> adrArray = new ArrayList<FlexAddress>();
            // "adresses" and "cardwidgets" are required keys; each element is parsed by
            // FlexAddress or Widget.
            JSONArray jaAdrs = obj.getJSONArray("adresses");
            for (int i = 0; i < jaAdrs.length(); i++) {
                FlexAddress temp = new FlexAddress();
                temp.setAddressWithJSON(jaAdrs.getJSONObject(i));
                adrArray.add(temp);
            }

            this.setAddresses(adrArray);

            ArrayList<Widget> tempArray = new ArrayList<Widget>();

            //First widget should be the business card details
            Widget dWid = new Widget();
            dWid.setImageurl("https://cards.example/assets/images/widget/twitter/admin.png");
            dWid.setScreeshoturl("https://cards.example/assets/images/widget/sharedoc/screenshot.png");
            dWid.setDescription("Details");
            dWid.setName("Details");
            // Marks the locally built entry so that it can be told apart from server-sent widgets.
            dWid.setWidgetId(Widget.WIDGET_DETAILS);
            tempArray.add(dWid);

            JSONArray jaWidgets = obj.getJSONArray("cardwidgets");
            for (int i = 0; i < jaWidgets.length(); i++) {
                Widget temp = new Widget();
                temp.setWidgetWithJSON(jaWidgets.getJSONObject(i));
                tempArray.add(temp);
            } //end for

            this.setWidgets(tempArray);

            // The Details widget is added first, but this sort decides where it finally sits.
            Collections.sort(this.getWidgets(), Widget.Comparators.STANDARD);
        } catch (JSONException e) {
            throw e;
        } //end try
    } //end setBusinessCardWithJSON();

    public String getGroupName() {
        return groupName;
    } //end getGroupName();

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    } //end setGroupName();

    public String getGroupCompany() {
        return groupCompany;
    } //end getGroupCompany();

    public void setGroupCompany(String groupCompany) {
        this.groupCompany = groupCompany;
    } //end setGroupCompany();

    public String getCardType() {
        return cardType;
    } //end getCardType();

    public void setCardType(String cardType) {
        this.cardType = cardType;
    } //end setCardType();

    public int getBcId() {
        return bcID;
    } //end getBcId();

    public void setBcID(int bc_id) {
        this.bcID = bc_id;
    } //end setBcId();

    public boolean isActiveCard() {
        return isActiveCard;
    } //end isActiveCard();

    public void setActiveCard(boolean isActiveCard) {
        this.isActiveCard = isActiveCard;
    } //end setActiveCard();

    public String getBcTitle() {
        return bcTitle;
    } //end getBcTitle();

    public void setBcTitle(String bcTitle) {
        // The literal text "null" is skipped, so the previous title remains. A real null reference
        // throws NullPointerException from equals. The setters below follow the same rule.
        if (!bcTitle.equals("null")) {
            this.bcTitle = bcTitle;
        }
    } //end setBcTitle();

    public String getEmail() {
        return email;
    } //end getEmail();

    public void setEmail(String email) {
        if (!email.equals("null")) {
            this.email = email;
        }
    } //end setEmail();

    public String getMobile() {
        return mobile;
    } //end getMobile();

    public void setMobile(String mobile) {
        if (!mobile.equals("null")) {
            this.mobile = mobile;
        }
    } //end setMobile();

    public String getDirect() {
        return direct;
    } //end getDirect();

    public void setDirect(String Direct) {
        if (!Direct.equals("null")) {
            this.direct = Direct;
        }
    } //end setDirect();

    public String getHomepage() {
        return homepage;
    } //end getHomepage();

    public void setHomepage(String homepage) {
        if (!homepage.equals("null")) {
            this.homepage = homepage;
        }
    } //end setHomepage();

    public String getFewWords() {
        return fewWords;
    } //end getFewWords();

    public void setFewWords(String fewWords) {
        if (!fewWords.equals("null")) {
            this.fewWords = fewWords;
        }
    } //end setFewWords();

    public String getTitleAtFirm() {
        return titleAtFirm;
    } //end getTitleAtFirm();

    public void setTitleAtFirm(String titleAtFirm) {
        if (!titleAtFirm.equals("null")) {
            this.titleAtFirm = titleAtFirm;
        }
    } //end setTitleAtFirm();

    public String getCompany() {
        return company;
    } //end getCompany();

    public void setCompany(String company) {
        if (!company.equals("null")) {
            this.company = company;
        }
    } //end setCompany();

    /**
     * String conversion of a card shows only its title.
     */
    public String toString() {
        return bcTitle;
    }

    public ArrayList<Widget> getWidgets() {
        return widgets;
    } //end getWidgets();

    /**
     * Stores the given list itself, so the caller's later changes show through getWidgets.
     */
    public void setWidgets(ArrayList<Widget> widgets) {
        this.widgets = widgets;
    } // end setWidgets();

    public int getTagID() {
        return tagID;
    } //end getTagID();

    public void setTagID(int tagID) {
        this.tagID = tagID;
    } //end setTagID();

    public String getCardUID() {
        return cardUID;
    } //end getCardUID();

    public void setCardUID(String cardUID) {
        this.cardUID = cardUID;
    } //end setCardUID();

    public ArrayList<FlexAddress> getAddresses() {
        return addresses;
    } //end getAddresses();

    public void setAddresses(ArrayList<FlexAddress> addresses) {
        this.addresses = addresses;
    } //end setAddresses();

    /**
     * Different sorting for business cards by name or as a widget.
     */
    public static class Comparators {
        /**
         * Descending by title: the compareTo result is negated, so "Bob" sorts before "Anna". The
         * "" + prefix turns a null title into "null" instead of throwing.
         */
        public static Comparator<BusinessCard> BY_NAME = new Comparator<BusinessCard>() {
            @Override
            public int compare(BusinessCard b1, BusinessCard b2) {
                String b1Str = "" + b1.getBcTitle();
                String b2Str = "" + b2.getBcTitle();

                return -b1Str.compareTo(b2Str);
            }
        };

        /**
         * Ascending over the concatenation of eight text fields, case-sensitive by UTF-16 code
         * unit, so uppercase letters sort before lowercase.
         */
        public static Comparator<BusinessCard> STANDARD = new Comparator<BusinessCard>() {
            @Override
            public int compare(BusinessCard b1, BusinessCard b2) {
                String b1Str = b1.getBcTitle() + b1.getTitleAtFirm() + b1.getCompany() + b1.getFewWords() + b1.getDirect() + b1.getMobile() + b1.getEmail() + b1.getHomepage();
                String b2Str = b2.getBcTitle() + b2.getTitleAtFirm() + b2.getCompany() + b2.getFewWords() + b2.getDirect() + b2.getMobile() + b2.getEmail() + b2.getHomepage();

                return (b1Str).compareTo(b2Str);
            }
        };

        public static Comparator<BusinessCard> ONLY_GROUP = new Comparator<BusinessCard>() {
            @Override
            public int compare(BusinessCard b1, BusinessCard b2) {
                // Puts "Personal" first; cards of one group are equal.
                if (b1.groupName.equals(b2.groupName)) {
                    return 0;
                } else if (b1.groupName.equals("Personal")) {
                    return -1;
                } else if (b2.groupName.equals("Personal")) {
                    return 1;
                } else {
                    // Two groups that are both not "Personal" sort alphabetically by name.
                    return b1.getGroupName().compareTo(b2.getGroupName());
                } //end if
            }
        };
    } //end Comparators();
} //end BusinessCard();
