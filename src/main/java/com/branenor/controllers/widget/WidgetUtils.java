/*
 * Action and extra-key strings shared by the widget classes; the card-share string names both the
 * action and its extra.
 */
package com.branenor.controllers.widget;

public class WidgetUtils {

	public static final String WIDGET_UPDATE_ACTION="com.branenor.intent.action.UPDATE_WIDGET";
	protected static final String WIDGET_UPDATE_CARD_SHARE = "com.branenor.intent.action.SHARE_CARD_SELECTED";
	public static final String FASTWIDGET_USED = "com.branenor.FAST_WIDGET";
	
}
