/*
 * Holds the legal texts for display: a key plus the privacy policy and terms of use contents, each
 * set and read through plain accessors with no checks.
 */
package com.seldato.general.tos;

public class LegalOptins
{

	String mLegalOptinsKey;
	String mPrivacyPolicyContent;
	String mTermOfUseContent;
	
	public void setLegalOptinsKey(String value){mLegalOptinsKey = value; }
	public String getLegalOptinsKey(){return mLegalOptinsKey; }
	public void setPrivacyPolicyContent(String value){mPrivacyPolicyContent = value; }
	public String getPrivacyPolicyContent(){return mPrivacyPolicyContent; }
	public void setTermOfUseContent(String value){mTermOfUseContent = value; }
	public String getTermOfUseContent(){return mTermOfUseContent; }

}
