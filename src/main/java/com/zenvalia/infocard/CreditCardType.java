/*
 * Four card types a scan result can carry, one of them unknown.
 */
package com.zenvalia.infocard;

/**
 * Card type of a scan result, read from the first digit of the card number.
 */
public enum CreditCardType {
	CreditCardTypeUnknown,
	CreditCardTypeAmex,
	CreditCardTypeVisa,
	CreditCardTypeMastercard
}
