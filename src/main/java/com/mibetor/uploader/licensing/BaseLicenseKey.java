package com.mibetor.uploader.licensing;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a six-group hex license key into product, version, type, flags, a 24-bit licensed-object
 * hash and two dates. Any failure leaves every field zeroed.
 */
class BaseLicenseKey {
	private static final int LICENSE_KEY_GROUP_COUNT= 6;
    /**
     * Five groups of 5 hex digits and one of 6. The first 26 characters, which are the first five
     * groups and their dashes, are what the checksum covers.
     */
    private static final Pattern KEY_FORMAT=
        Pattern.compile("^([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{6})$");
    
    protected int    mProductId;
    protected int    mProductVersion;
    protected int    mType;
    protected int    mFlags;
    protected long   mLicensedObjectHash;
    protected long   mExpirationDate;
    protected long   mMaintenanceExpirationDate;
    
    protected final long[] mHashKeys;
    
    /***
     * Standard constructor
     * @param hashKeys Hash table used to protect the key
     */
    BaseLicenseKey(long[] hashKeys) {
        mHashKeys= hashKeys;
        reset();
    }
    
    void reset() {
        mProductId= 0;
        mProductVersion= 0;
        mType= 0;
        mFlags= 0;
        mLicensedObjectHash= 0;
        mExpirationDate= 0;
        mMaintenanceExpirationDate= 0;
    }
    
    /***
     * Tries to read a specific version of the license key and to extract license parameters from it.
     * @param licenseKey, the license key to read.
     * @throws WrongLicenseKeyException when the key is invalid.
     */
    protected synchronized void initialize(String licenseKey) throws WrongLicenseKeyException {
        // Clearing first means a failed call never keeps values from an earlier key.
        reset();
        
        try {
            int currentNumber;
            
            int[] numbers= splitToNumbers(licenseKey);

            // Product id: 0xFF000
            // Product version: 0x00FF0
            // Key type: 0x0000F
            currentNumber= numbers[0];
            // Example: first group 0x79FF1 gives product 0x79, version 0xFF and type 1.
            mProductId= (currentNumber & 0xff000) >> 12;
            mProductVersion= (currentNumber & 0xff0) >> 4;
            mType= currentNumber & 0x0000000f;
            
            // Flags: 0x0FF00
            // HASH(24 bits): 0x000FF of the second number and 0xFFFF0 of the third
            currentNumber= numbers[1];
            mFlags= (currentNumber & 0xff00) >> 8;
            // This is a 24-bit value. The low byte of group 2 becomes bits 16-23, and bits 4-19 of
            // group 3 become bits 0-15.
            mLicensedObjectHash=
                ((currentNumber & 0xff) << 16) |
                ((numbers[2] & 0xffff0) >> 4);

            // Expiration date: 0x0000F of the third number and 0xFFF00 of the fourth
            // Maintenance expiration date: 0x000FF of the fourth number and 0xFF000 of the fifth
            currentNumber= numbers[2];
            // Each date is 16 bits split across two groups, decoded by intToDate.
            int date= ((currentNumber & 0xf) << 12) | ((numbers[3] & 0xfff00) >> 8);
            mExpirationDate= intToDate(date);
            date= ((numbers[3] & 0xff) << 8) | ((numbers[4] & 0xff000) >> 12);
            mMaintenanceExpirationDate= intToDate(date);
        }
        catch(WrongLicenseKeyException ex) {
            reset();
            throw ex;
        }
        catch(Exception ex) {
            // Any other failure, such as a parse or index error, is reported as the same
            // exception, with the fields reset.
            reset();
            throw new WrongLicenseKeyException(licenseKey);
        }
    }
    
    /***
     * Tries to split the license key to 6 numbers.
     * @param licenseKey The license key
     * @return 6 numbers extracted from the licens key
     * @throws WrongLicenseKeyException
     */
    private int[] splitToNumbers(String licenseKey) throws WrongLicenseKeyException {
        try {
            int[] numbers= null;

            Matcher matcher= KEY_FORMAT.matcher(licenseKey);
            // matches() covers the whole string, so a key with any extra text is rejected.
            if(matcher.matches() && matcher.groupCount() == LICENSE_KEY_GROUP_COUNT) {
                numbers= new int[LICENSE_KEY_GROUP_COUNT];
                for(int i= 0; i < LICENSE_KEY_GROUP_COUNT; ++i) {
                    // Each group has at most 6 hex digits (24 bits), so parseInt cannot overflow.
                    numbers[i]= Integer.parseInt(matcher.group(i + 1), 16);
                }
            }
            else {
                throw new WrongLicenseKeyException(licenseKey);
            }
            
            // This runs before any field is decoded, so fields come only from keys whose checksum
            // matches.
            verifyIntegrity(licenseKey, numbers);
            return numbers;
        }
        catch(WrongLicenseKeyException ex) {
            throw ex;
        }
        catch(Exception ex) {
            throw new WrongLicenseKeyException(licenseKey);
        }
    }

    /***
     * Verifies that the checksum stored in the license key matches its content.
     * @param licenseKey The license key to check
     * @param numbers The numbers extracted from thet license key
     * @throws WrongLicenseKeyException 
     */
    private void verifyIntegrity(String licenseKey, int[] numbers) throws WrongLicenseKeyException {
        // Check the integrity of the key
        // -------------------------------------------------------------------
        // 36 bits
        long hash= Hasher.getHash(licenseKey.substring(0, 26).toUpperCase(), mHashKeys);
        
        // Splitting 12 + 24 bits
        long firstPart= hash >> 24;
        // Example: hash 0x123456789 gives 0x123, which must equal the low 12 bits of group 5, and
        // 0x456789, which must equal group 6.
        long secondPart= hash & 0x00ffffff;
        
        if(((numbers[4] & 0xfff) != firstPart) || (numbers[5] != secondPart)) {
            throw new WrongLicenseKeyException(licenseKey);
        }

        // We reserve 4 bits which must be zero
        if((numbers[1] & 0x000f0000) != 0) {
            throw new WrongLicenseKeyException(licenseKey);
        }
    }
    
    /***
     * Converts an interger date format to long
     * @param value The date to convert
     * @return The converted date
     */
    private long intToDate(int value) {
        long result;
        
        // Day sits in bits 11-15, month in bits 7-10 and the year offset in bits 0-6, so years run
        // from 1998 to 2125.
        int day= (value >> 11) & 0x1f;
        int month= (value >> 7) & 0x0f;
        int year= (value & 0x7f) + 1998;
        
        // An all-zero value means "no date". The result 0 is treated as never expiring by
        // isExpired.
        if((day == 0) && (month == 0) && (year == 1998)) {
            result= 0;
        }
        else {
            Calendar c= Calendar.getInstance();
            
            // Calendar months are zero-based. Hours and minutes keep the current time of day,
            // because the instance is not cleared.
            c.set(year, month - 1, day);
            result= c.getTimeInMillis();
        }
        return result;
    }
}
