/*
 * Holds two service endpoints; MyWidget.updateWidget posts balance requests to balanceRestURL.
 */
package com.app.cellc;

public class WidgetConstant {
	
	public static final String fetchLinkedNumber = "https://connect.carrier.example/RetrieveLinkedToLinkedByNumbers_PS";
	public static final String balanceRestURL="https://connect.carrier.example/RetrieveBalanceDetailsMobileApp_PS_1.1";
}
