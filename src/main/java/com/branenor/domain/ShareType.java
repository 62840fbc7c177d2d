/*
 * Names the two share channels, SMS and email. Each has a lowercase text code that toString
 * returns and getEnum maps back; any other text gives null.
 */
package com.branenor.domain;

/**
 * Enum for determining share type 
 * 
 */

public enum ShareType {
	TYPE_SMS("typesms"),TYPE_EMAIL("typeemail");
	
	private final String type;
	
	private ShareType(String text) {
        this.type = text;
    }

    public String toString(){
    	return type;
    }
    
    public static ShareType getEnum(String str){
    	if(str.equals(TYPE_SMS.toString())){
    		return TYPE_SMS;
    	}else if(str.equals(TYPE_EMAIL.toString())){
    		return TYPE_EMAIL;
    	}
		return null;
    }
}
