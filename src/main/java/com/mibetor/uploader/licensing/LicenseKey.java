package com.mibetor.uploader.licensing;

import java.util.Date;

/**
 * Checks a license key against this product and against the server name it runs on. initialize
 * first lets the base class parse the key, then rejects keys for another product id or version,
 * and trial keys without an expiration date. validate then reports TrialExpired for any key past
 * its date. Otherwise it chooses by key type, comparing the key's 24-bit licensed-object hash with
 * the hash of the host name, of each domain suffix, or of the resolved IP. The flag queries test
 * single bits of the flags byte.
 */
final class LicenseKey extends BaseLicenseKey {
	private static final int IU_ID = 			121; 	//0x79;
	private static final int IU_VERSION= 		255;	//0xff;
	private static final int IU_PRO_LICENSE_FLAG =		1;		//0x01
	private static final int IU_PREMIUM_LICENSE_FLAG =	4;		//0x04
	private static final int IU_STAGING_LICENSE_FLAG =	128;	//0x80
	private static final int IU_DEVELOPMENT_LICENSE_FLAG= 64;	//0x40
	

    /**
     * Used for the key checksum as well as the host hashes, so changing them makes existing keys
     * fail the integrity check.
     */
    private static final long[] HASHES= {
        -626712460,
        -1326055430,
        1182971018,
        -923866966,
        2005440779,
        421097537
    };
    
    LicenseKey() {
        super(HASHES);
    }
    
    @Override
    protected synchronized void initialize(String licenseKey) throws WrongLicenseKeyException  {
		super.initialize(licenseKey);
		if((mProductId != IU_ID) || (mProductVersion != IU_VERSION)) {
		    throw new WrongLicenseKeyException(licenseKey);
		}
		
		// A zero date would mean the trial never expires, because isExpired treats zero as having
		// no expiry.
		if((mType == LicenseType.Trial) && (mExpirationDate == 0)) {
		    throw new WrongLicenseKeyException(licenseKey);
		}
    }
    
    int validate(String serverName) {
		int result;
		
		// Expiry is checked before the type, so a key of any type with a past date reports
		// TrialExpired.
		if(isExpired()) {
			result= LicenseError.TrialExpired;
		}
		else {
			switch(mType) {
				case LicenseType.Unbound:
					result= 0;
					break;
					
				case LicenseType.Domain:
					result= validateDomain(serverName);
					break;
					
				case LicenseType.DomainTree:
					result= validateDomainTree(serverName);
					break;
					
				case LicenseType.Ip:
					result= validateIp(serverName);
					break;
					
				case LicenseType.Trial:
					result= LicenseError.TrialKey;
					break;
					
				default:
					result= LicenseError.NoKey;
					break;
			}
		}
		
		return result;
	}
    
    boolean isProEdition() {
        return ((mFlags & IU_PRO_LICENSE_FLAG) != 0);
    }
    boolean isPremiumEdition() {
    	return ((mFlags & IU_PREMIUM_LICENSE_FLAG) != 0);
    }
    
    boolean isStaging() {
        return ((mFlags & IU_STAGING_LICENSE_FLAG) != 0);
    }
    
    boolean isDevelopment() {
        return ((mFlags & IU_DEVELOPMENT_LICENSE_FLAG) != 0);
    }
    
    private int validateDomain(String serverName) {
		int result;
		long hash= Hasher.getHash(LicensingTools.normalizeHostName(serverName), mHashKeys) & 0x00ffffff;
		if(hash == mLicensedObjectHash) {
			result= LicenseError.OK;
		}
		else {
			result= LicenseError.InvalidKey;
		}
		return result;
	}
	
	private int validateDomainTree(String serverName) {
		int result= validateDomain(serverName); // The first check: www.myCompany.com
		
		String normalizedName= serverName.toLowerCase();

		// Now try every part after a dot, from the last dot backwards: com, myCompany.com and so on
		int dotIndex= normalizedName.lastIndexOf('.');
		// A dot at index 0 is never tried as a split point.
		while((dotIndex > 0) && (result == LicenseError.InvalidKey)) {
			dotIndex++;	// position the index to the first letter after the dot
			
			// When the dot is the last character, the suffix taken is "." instead of an empty
			// string.
			String subdomain= normalizedName.substring(dotIndex <= normalizedName.length() - 1? dotIndex: dotIndex - 1);
			long subdomainHash= Hasher.getHash(subdomain, mHashKeys) & 0x00ffffff;
			
			if(mLicensedObjectHash == subdomainHash) {
				result= LicenseError.OK;
			}
			else {
				dotIndex= normalizedName.lastIndexOf('.', dotIndex - 2); // Decrement it to go to the previous dot
			}
		}
		
		return result;
	}
	
	private int validateIp(String serverName) {
		int result= LicenseError.InvalidKey;
		
		// The result is "" for an empty name or a failed lookup, and null for an unknown host;
		// either gives InvalidKey.
		String domainIP= LicensingTools.getHostIp(serverName);
		if((domainIP != null) && (domainIP.length() > 0)) {
			long hash= Hasher.getHash(domainIP, mHashKeys) & 0x00ffffff;
			if(hash == mLicensedObjectHash) {
				result= LicenseError.OK;
			}
		}
		
		return result;
	}
	
	private boolean isExpired() {
		return (mExpirationDate > 0) && ((new Date()).getTime() > mExpirationDate);
	}
}
