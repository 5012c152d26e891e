/*
 * Static helpers for the library: a stream copy used by the image cache, random strings,
 * validation of usernames, emails and passwords, and character filtering that keeps ASCII and
 * rejects characters in listed Unicode ranges. It also reads the device's available memory, which
 * the image decoder uses to pick sizes.
 */
package com.seldato.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Patterns;

import com.seldato.general.UplayData;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * Requires a letter first and then 2 to 14 letters, digits, underscores, dots or hyphens, 3 to
	 * 15 characters in total. The lookarounds reject a reserved prefix and a reserved suffix.
	 */
	public static final String USERNAME_PATTERN = "^(?!ubi_)([a-zA-Z][a-zA-Z0-9_\\.-]{2,14})(?<!_ubi)$";
    public static final int USERNAME_MIN_LEN = 3;
	/**
	 * Copies in 1 KB chunks until end of stream. An exception ends the copy and gives false;
	 * neither stream is closed here.
	 */
	public static boolean CopyStream(InputStream is, OutputStream os) {
	    try {
		    final int buffer_size=1024;
		    byte[] bytes=new byte[buffer_size];
			for(;;) {
			  int count=is.read(bytes, 0, buffer_size);
			  if(count==-1)
				  break;
			  os.write(bytes, 0, count);
			}
		}
		catch(Exception ex){ return false; }
		return true;
	}
	
	/**
	 * Each character is drawn from 62 letters and digits with SecureRandom. A length of zero or
	 * less gives an empty string.
	 */
	public static String GenerateRandomString(int length) {
		final String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		final int aB_len = AB.length();
		String s = new String();
		SecureRandom random = new SecureRandom();
		
		for(int i=0; i<length; i++) {
			s += AB.charAt(random.nextInt(aB_len));
		}
		return s;
	}

	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	public static boolean isStrEmpty(String s) {
		if (s != null) s = s.trim();
		return (s == null || s.length() == 0);
	}

    public static boolean isValidUsername(String username) {
        if(Utils.isStrEmpty(username)) return false;
        // The length is checked on the untrimmed string, and the pattern then rejects any leading
        // or trailing space.
        if (username.length() < USERNAME_MIN_LEN ) return false;

        Pattern pattern = Pattern.compile(USERNAME_PATTERN);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }

	public static boolean isValidEmail(String email)
	{
		if(Utils.isStrEmpty(email)) return false;
        //check against the email regEx pattern
        String new_email = email.trim();
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(new_email);
        return matcher.matches();
	}
	
	/**
	 * Whitespace-only passwords pass, since nothing is trimmed.
	 */
	public static boolean isValidPassword(String password)
	{
		// check only null & string size must be > zero
		if (password == null || password.length() == 0)
			return false;
		
		return true;
	}

	/**
	 * Exact, case-sensitive match against four language codes. A null lang throws
	 * NullPointerException.
	 */
	public static boolean isEFGS(String lang) {
		if (lang.equals("en") || lang.equals("fr") || lang.equals("de") || lang.equals("es"))
			return true;
		return false;
	}

    /**
     * Created on first use and shared by isPureAscii and eliminateNonLatinCharacters.
     */
    private static CharsetEncoder asciiEncoder;

    public static boolean isPureAscii(String string){
        if(asciiEncoder == null){
            asciiEncoder = java.nio.charset.Charset.forName("US-ASCII").newEncoder();
        }
        boolean result = asciiEncoder.canEncode(string);
        // The illegal-character scan runs only when the whole string encodes as US-ASCII.
        if(result) result = !ContainsIllegalCharacters(string);
        return result;
    }

    /**
     * Keeps each char that encodes as US-ASCII and is not illegal together with the char after it,
     * and drops all others. A surrogate char can never encode as ASCII, so surrogate pairs are
     * always removed.
     */
    public static String eliminateNonLatinCharacters(String string){

        String newString  = "";

        if(asciiEncoder == null){
            asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        }

        int stringLength = string.length();
        int finalCharIndex = 0;

        char[] chars = string.toCharArray();
        // One slot more than the input so the terminator write below fits even when every char is
        // kept. The returned String stops before the terminator.
        char[] auxString = new char[stringLength+1];

        for(int i = 0 ; i < stringLength ; i++){
            final char curChar = chars[i];
            if(asciiEncoder.canEncode(curChar) ){
                char nextChar = '\0';
                if(i < stringLength-1){
                    nextChar = chars[i+1];
                }

                if(!isCharacterIllegal(curChar,nextChar)){
                    auxString[finalCharIndex] = curChar;
                    ++finalCharIndex;
                }
            }
        }
        auxString[finalCharIndex] = '\0';
        newString = new String(auxString,0,finalCharIndex);
        return newString;

    }

    /**
     * Each char is tested with the char after it, or with '\0' for the last one, so pairs are
     * judged by their first half.
     */
    public static boolean ContainsIllegalCharacters(String displayName)
    {
        int nameLength = displayName.length();
        for (int i = 0; i < nameLength; ++i) {
            char hs = displayName.charAt(i);
            char ls = '\0';
            if(i < nameLength-1)
                ls = displayName.charAt(i+1);
            if (isCharacterIllegal(hs, ls))
                return true;
        }
        return false;
    }

    /**
     * ls is the char after hs, or '\0' when hs is last. Rejection follows only from the listed
     * code point ranges and single values.
     */
    public static boolean isCharacterIllegal(char hs, char ls){

        // surrogate pair?
        if (0xd800 <= hs && hs <= 0xdbff && ls != '\0') {
            // combine the pair into a code point
            int uc = (hs - 0xd800) * 0x400 + (ls - 0xdc00) + 0x10000;
            // Example: hs 0xd83d and ls 0xde00 give 0x3d*0x400 + 0x200 + 0x10000 = 0x1f600, which
            // lies inside the range, so the pair is illegal. ls is not checked to be a low
            // surrogate.
            if (0x1d000 <= uc && uc <= 0x1f8ff)
                return true;
        }
        else {
            // not a surrogate pair

            // high surrogate block?
            if (Character.isHighSurrogate(hs)) {
                if (ls == '\u20e3')
                    return true;
            } else {
                // not a high surrogate char
                if ((0x2100 <= hs && hs <= 0x27ff) ||
                        (0x2b05 <= hs && hs <= 0x2b07) ||
                        (0x2934 <= hs && hs <= 0x2935) ||
                        (0x3297 <= hs && hs <= 0x3299) ||
                        hs == 0x00a9 ||
                        hs == 0x00ae ||
                        hs == 0x303d ||
                        hs == 0x3030 ||
                        hs == 0x2b55 ||
                        hs == 0x2b1c ||
                        hs == 0x2b1b ||
                        hs == 0x2b50)
                    return true;
            }
        }
        return false;

    }

    /**
     * Gives the available system memory in whole MB. For example, availMem of 1,610,612,736 bytes
     * divided by 1024 twice gives 1536. It gives 0 when there is no UplayData instance or its
     * activity is finishing.
     */
    public static int memorySize() {
        if (UplayData.INSTANCE != null && !UplayData.INSTANCE.isActivityFinishing()) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UplayData.INSTANCE.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long availableMegs = mi.availMem / 1024 / 1024;
            int amountMB = (int) availableMegs;
            return amountMB;
        }
        else return 0;
    }
}
