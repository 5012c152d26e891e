package com.seldato.client.createAccount;

/**
 * Error code for create account errors
 * 
 */
public enum AccountInfoErrorCode {

	/** Generic errors */
	/** Parameters missing in request */
	MissingParameter(1),
	/** Invalid parameter value */
	InvalidParameter(2),
	/** Invalid credentials */
	Unauthorized(3),
	/** Operation not authorized for the caller */
	Forbidden(4),
	/** API deprecated */
	ApiDeprecated(5),
	/** Unable to fulfill request */
	CannotFulFillRequest(6),
	/** Internal server error */
	InternalServerError(100),

	/** Email errors */

	/** Email required */
	EmailRequired(1001),
	/** Email wrong format */
	EmailWrongFormat(1002),
	/** Email is not available */
	EmailNotAvailable(1003),

	/** Password errors */

	/** Password required */
	PasswordRequired(1004),
	/** Password wrong format */
	PasswordWrongFormat(1005),

	/** Country errors */

	/** Country required */
	CountryRequired(1006),
	/** Country wrong format */
	CountryWrongFormat(1007),

	/** Date of birth errors */

	/** Date of birth required */
	DateOfBirthRequired(1008),
	/** Date of birth is invalid */
	DateOfBirthInvalid(1009),

	/** Username errors */

	/** Username wrong format */
	UsernameWrongFormat(1010),
	/** Username not available */
	UsernameNotAvailable(1011),

	/**
	 * payload contains the username as substring within the password value
	 */
	UsernameWithinPassword(1012),

	/** payload contains a restricted word */
	UseOfRestrictedWord(1013),

	/** FirstName errors */
	/** FirstName wrong format */
	FirstNameWrongFormat(1014),

	/** LastName errors */
	/** LastName wrong format */
	LastNameWrongFormat(1015),

	/** Age in payload is lower than minimum age required)* */
	UserUnderAge(1016),

	/** payload contains a language but the format is invalid */
	LanguageWrongFormat(1017),

	/** payload contains a password but it is too weak */
	PasswordTooWeak(1018),

	/** Throttling */
	/**
	 * User is blocked because of too many unsuccessful attempts to create
	 * account with his email
	 */
	UserThrottled(1100),
	/** User ip is thottled because too many connections at the same time */
	IPThrottled(1101),

	/** Status errors */
	/** Account is neither confirmed or deactivated */
	AccountIsUnconfirmed(1201),
	/** Account is deactivated even if confirmed */
	AccountIsDeactivated(1202),
	/** Account is banned */
	AccountIsBanned(1203),
	/** Error of legal service call when ValidateCreation */
	LatestLegalOptInsMustBeAccepted(1204),
	/** User account already active */
	AccountIsAlreadyActivated(1205),
	/** LegalOptInsKey is null */
	LegalOptInsKeyRequired(1206),
	/** LegalOptInsKey is invalid */
	LegalOptInsKeyInvalid(1207),
	/** Account type not linked to a profile */
	ProfileNotLinked(1208),

	/** security code needed */
	SecurityCodeNeeded(1300),

	/** security challenge needed */
	SecurityChallengeNeeded(1301);

	/**
	 * Get the integer value of this enum value.
	 * 
	 * @return An integer value.
	 */
	public final int swigValue() {
		return swigValue;
	}

	/**
	 * Convert from the integer value to the value of the enum value with that
	 * integer value.
	 * 
	 * @param swigValue
	 *            The integer value to convert.
	 * @return The corresponding enum value.
	 */
	public static AccountInfoErrorCode swigToEnum(int swigValue) {
		AccountInfoErrorCode[] swigValues = AccountInfoErrorCode.class
				.getEnumConstants();
		// This fast path only hits when a constant's position in the declaration equals its value.
		// Every constant here starts at 1 or higher and is out of step with its position, so
		// lookups in practice fall through to the linear scan below.
		if (swigValue < swigValues.length && swigValue >= 0
				&& swigValues[swigValue].swigValue == swigValue) {
			return swigValues[swigValue];
		}

		for (AccountInfoErrorCode swigEnum : swigValues) {
			if (swigEnum.swigValue == swigValue) {
				return swigEnum;
			}
		}

		// Codes not declared here, such as 7 or 1019, are rejected rather than mapped to a
		// default.
		throw new IllegalArgumentException("No enum "
				+ AccountInfoErrorCode.class + " with value " + swigValue);
	}

	/**
	 * Constructs an enum value with a default integer value.
	 */
	private AccountInfoErrorCode() {
		// A constant declared without a value takes the previous value plus one. For example, one
		// added after SecurityChallengeNeeded(1301) would get 1302.
		this.swigValue = SwigNext.next++;
	}

	/**
	 * Constructs an enum value with a given integer value.
	 * 
	 * @param swigValue
	 *            The integer value for the constructed enum value.
	 */
	private AccountInfoErrorCode(int swigValue) {
		this.swigValue = swigValue;
		// Keeps the counter in step so a following constant without a value continues from here.
		SwigNext.next = swigValue + 1;
	}

	/**
	 * Constructs an enum value with the integer value of a given enum value.
	 * 
	 * @param swigEnum
	 *            The enum value from which to get the integer value.
	 */
	private AccountInfoErrorCode(AccountInfoErrorCode swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue + 1;
	}

	private final int swigValue;

	/**
	 * Held in a nested class because enum constructors cannot touch the enum's own static fields
	 * during initialisation.
	 */
	private static class SwigNext {
		private static int next = 0;
	}
}
