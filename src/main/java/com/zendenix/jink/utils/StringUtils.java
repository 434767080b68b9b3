/*
 * String helpers for the app: joining lists, cutting text, formatting elapsed and clock times,
 * turning raw phone input into an international form, and deriving hex SHA-1 identifiers for chat
 * rooms and event messages. Phone input flows through removePhoneSymbol, then either keeps a
 * leading '+' or strips leading zeros with formatPhoneNo and adds a prefix. That prefix is "+" for
 * 11-digit numbers starting with 1, or the COUNTRY_CODE value read from the DataHelper, so those
 * methods need Utils.setDataHelper to have run first.
 */
package com.zendenix.jink.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtils {
    /**
     * Joins with a bare comma, e.g. ["a","b","c"] gives "a,b,c"; an empty list gives null and a
     * null list throws.
     */
    public static String convertStringListToString(List<String> stringList) {
        String data;

        if (stringList.size() == 0) data = null;
        else {
            StringBuilder dataBuilder = new StringBuilder();
            dataBuilder.append(stringList.get(0));
            if (stringList.size() > 1) {
                for (int i=1; i < stringList.size(); i++) {
                    dataBuilder.append(",").append(stringList.get(i));
                }
            }
            data = dataBuilder.toString();
        }

        return data;
    }

    /**
     * Same join as convertStringListToString but with ", " between items, e.g. ["Ann","Bo"] gives
     * "Ann, Bo"; empty gives null.
     */
    public static String convertNameListToString(List<String> stringList) {
        String data;

        if (stringList.size() == 0) data = null;
        else {
            StringBuilder dataBuilder = new StringBuilder();
            dataBuilder.append(stringList.get(0));
            if (stringList.size() > 1) {
                for (int i=1; i < stringList.size(); i++) {
                    dataBuilder.append(", ").append(stringList.get(i));
                }
            }
            data = dataBuilder.toString();
        }

        return data;
    }

    /**
     * Null or empty input yields null rather than an empty list, so callers must null-check the
     * result.
     */
    public static ArrayList<String> convertStringArrayToList(String[] stringArray) {
        ArrayList<String> dataList;

        if (stringArray == null || stringArray.length == 0) dataList = null;
        else {
            dataList = new ArrayList<>();
            for (String data: stringArray) dataList.add(data);
        }

        return dataList;
    }

    /**
     * Keeps only digits and '+', wherever they appear, e.g. "+1 (555) 010-9999" becomes
     * "+15550109999".
     */
    public static String removePhoneSymbol(String phoneNumber) {
        return phoneNumber.replaceAll("[^0-9\\+]", "");
    }

    /**
     * Returns the first endNumber characters, e.g. ("hello", 3) gives "hel"; a negative count or
     * one past the length returns the text unchanged.
     */
    public static String fetchTextLength(String text, int endNumber) {
        String substringText = text;

        if (endNumber < 0 || (text.length() < endNumber)) return substringText;

        substringText = text.toString().substring(0, endNumber);

        return substringText;
    }

    /**
     * Pattern "0.00#" prints two to three decimals, so 1000 ms gives "1.00" and 1234 ms gives
     * "1.234".
     */
    public static String convertToSecond(long millisec) {
        float second = millisec / 1000f;

        NumberFormat midleTimeFormat = new DecimalFormat("0.00#");

        return midleTimeFormat.format(second);
    }

    /**
     * Same format in minutes: 90000 ms divides to 1.5 and prints "1.50".
     */
    public static String convertToMinute(long millisec) {
        float minute = millisec / 60000f;

        NumberFormat midleTimeFormat = new DecimalFormat("0.00#");

        return midleTimeFormat.format(minute);
    }

    /**
     * Drops leading zeros by scanning the original string and trimming one character from the copy
     * per zero, stopping at the first non-zero, e.g. "00712" gives "712" and "000" gives "".
     */
    public static String formatPhoneNo(CharSequence phone){
        String p = phone.toString();
        String newPhone = p;
        for (int i = 0; i < p.length(); i++)
        {
            if (p.charAt(i) == '0'&& newPhone.length()>0)
            {
                newPhone = newPhone.substring(1);
            }
            else if (p.charAt(i) == '0'){
                newPhone = newPhone.substring(0);
            }
            else
                break;
        }
        return newPhone;
    }

    /**
     * Input already starting with '+' is kept as cleaned; otherwise zeros are stripped and "+" is
     * added for "15550109999"-style numbers, or the stored COUNTRY_CODE text is prepended
     * unchanged.
     */
    public static String createPhoneNumberFormat(String original) {
        String washString = removePhoneSymbol(original);
        String formatPhoneNo;
        if (isStartWithPlusSign(washString)) formatPhoneNo = washString;
        else {
            formatPhoneNo = formatPhoneNo(washString);
            if (isUSPhoneNumber(formatPhoneNo)) formatPhoneNo = "+" + formatPhoneNo;
            else formatPhoneNo = Utils.getDataHelper().readString("COUNTRY_CODE") + formatPhoneNo;
        }
        return formatPhoneNo;
    }

    /**
     * Unlike createPhoneNumberFormat, this validates with libphonenumber against the stored
     * country's region and returns null when the number is neither possible there nor an 11-digit
     * number starting with 1.
     */
    public static String addAndCheckPhoneNumberFormat(String original) {
        String washString = removePhoneSymbol(original);
        String checkedPhoneNo;
        if (isStartWithPlusSign(washString)) checkedPhoneNo = washString;
        else {
            String formatPhoneNo = formatPhoneNo(washString);
            String countryCode = Utils.getDataHelper().readString("COUNTRY_CODE");
            checkedPhoneNo = checkPhoneNumberFormatHelper(countryCode, formatPhoneNo);
            if (checkedPhoneNo == null) {
                checkedPhoneNo = isUSPhoneNumber(formatPhoneNo) ? ("+" + formatPhoneNo) : null;
            }
        }
        return checkedPhoneNo;
    }


    /**
     * Converts the country code to a region, parses the number in that region, and returns E.164
     * text only when the number is a possible length; e.g. "+1" becomes 1, then a region code.
     */
    private static String checkPhoneNumberFormatHelper(String countryCode, String phoneNumber) {
        String correctPhoneNumber = null;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            // A null countryCode or non-numeric code throws here and the catch turns it into null.
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(phoneNumber, phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replace("+", ""))));
            if (phoneNumberUtil.isPossibleNumber(phoneNumberProto))
                correctPhoneNumber = phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException | NullPointerException | NumberFormatException e) { return null; }

        return correctPhoneNumber;
    }

    /**
     * Same parse as checkPhoneNumberFormatHelper but against the stored country; an unset
     * DataHelper, missing code or unparsable number all end as false.
     */
    public static boolean isPhoneNumberValid(String phoneNumber){
        boolean isValid = false;
        try{
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(phoneNumber, phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(Utils.getDataHelper().readString("COUNTRY_CODE").replace("+", ""))));
            if(phoneNumberUtil.isPossibleNumber(phoneNumberProto)){
                isValid = true;
            }
        } catch (NumberParseException | NumberFormatException | NullPointerException e){
            isValid = false;
        }

        return isValid;
    }

    /**
     * Returns the tail from beginChar; beginChar equal to the length gives "", and out-of-range
     * values return the input unchanged.
     */
    public static String getSubstringPhone(int beginChar, String phone){
        String substring = phone;
        if(beginChar < 0 || beginChar > phone.length()) return substring;
        substring = phone.substring(beginChar, phone.length());

        return substring;
    }

    public static boolean isStartWithPlusOrPhone(String phone) {
        boolean isValid = false;

        if (phone != null && phone.length() > 0) {
            char firstChar = phone.charAt(0);
            if (firstChar >= '0' && firstChar <= '9' ||  firstChar == '+') isValid = true;
        }
        return isValid;
    }

    public static boolean isStartWithPlusSign(String phone) {
        return (phone != null && phone.length() > 0 && phone.charAt(0) == '+');
    }

    /**
     * Only checks that there are 11 characters and the first is '1'; the other characters are not
     * checked to be digits.
     */
    public static boolean isUSPhoneNumber(String phoneNumber) {
        boolean isValid = false;

        if (phoneNumber == null || phoneNumber.length() < 1) return isValid;

        char[] pnAry = phoneNumber.toCharArray();
        if (pnAry[0] == '1' && phoneNumber.length() == 11) isValid = true;

        return isValid;
    }

    /**
     * Follows the device setting: 24-hour gives "HH:mm", otherwise "h:mm aa", in the default time
     * zone.
     */
    public static String convertTimeText(Context context, long time) {
        SimpleDateFormat simpleDateFormat ;
        if(Utils.isDefault24HourFormat(context)){
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        } else{
            simpleDateFormat = new SimpleDateFormat("h:mm aa");
        }
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * Orders the two ids numerically before hashing so both users get the same room id, e.g.
     * ("42","7") and ("7","42") both hash "7,42"; non-numeric ids throw NumberFormatException.
     */
    public static String createChatroomId(String currentUserId, String otherUserId) {
        String roomId = null;
        if (currentUserId == null || otherUserId == null) return roomId;
        long currentUserObjectId = Long.parseLong(currentUserId);
        long otherUserObjectId = Long.parseLong(otherUserId);
        String combindeString = (currentUserObjectId < otherUserObjectId) ? currentUserId + "," + otherUserId : otherUserId + "," + currentUserId;
        roomId = SHA1(combindeString);
        return roomId;
    }

    /**
     * Not order-normalized: swapping eventId and userId yields a different id.
     */
    public static String createEventMessageId(String eventId, String userId) {
        return SHA1(eventId + "," + userId);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so 0xA5 becomes "a5" and a
     * 20-byte SHA-1 digest becomes 40 characters.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs twice: first with the high nibble, then with the low nibble loaded
            // at the end of the first pass.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the ISO-8859-1 bytes of the text and returns hex; if either exception occurs the
     * result is "".
     */
    private static String SHA1(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String convertEventStartTimeString(long startTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d / yyyy / h:mm a", Locale.getDefault());
        return simpleDateFormat.format(new Date(startTime));
    }

    /**
     * Prints the time followed by month/day without a year, in the default locale.
     */
    public static String convertEventCommentTimeString(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mmaa, M/d", Locale.getDefault());
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * Upper-cases only the first character, e.g. "jink" gives "Jink"; null stays null and "" stays
     * "".
     */
    public static String capitalize(String s) {
        if (s == null) {
            return null;
        } else if (s.length() == 1) {
            return s.toUpperCase();
        } else if (s.length() > 1) {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        } else {
            return "";
        }
    }
}
