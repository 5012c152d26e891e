/*
 * Serializable holder for a person's profile fields, link flags and chosen username, passed
 * between screens and through saved state. Its getters turn null fields into "", so callers can
 * call length() without null checks.
 */
package com.seldato.client.linkFB;

import java.io.Serializable;

/***************************************************
 * Data container class to hold link/create info
 */
public class LinkData implements Serializable{
	public boolean isUplayUser;
	public boolean isLinked;
	
	// FB
	public String first_name;
	public String last_name;
	public String email;
	public String country;
	public String DoB;
	public String gender;
	public String uplayUserName;
	
	// FB friends
	public String[] friends;
	
	public LinkData(){
	}
	
	/**
	 * Returns "" for null and the value unchanged otherwise.
	 */
	public String getName(String name){
		if (name==null) return "";
		return name;
	}
	public String getUplayUserName(){ return getName(uplayUserName); }
	// return uplay username or fullname
	public String getUserName(){ return (getUplayUserName().length()==0? getFullName():getUplayUserName()); }
	public String getFirstName(){ return getName(first_name); }
	public String getLastName(){ return getName(last_name); }
	/**
	 * Joined with a single space, so with both parts empty the result is " ". getUserName
	 * therefore never returns an empty string.
	 */
	public String getFullName(){ return getFirstName()+' '+getLastName(); }
	public String getEmail(){ return getName(email); }
	public String getCountry(){ return getName(country); }
	public String getDOB(){ return getName(DoB); }
}
