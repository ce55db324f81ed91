package com.talrovel.accuroam.core.b.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * A geohash: base32 characters followed by a digit (1-5) giving the number of bits used in
 * the last character.
 */
public class GeoHash {

    /** Lookup table from a character's offset to '0' to its base32 value; 'e' marks an invalid character. */
    public static final char[] reservedMasks = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 'e', 'e', 'e', 'e', 'e', 'e', 'e', 'e', 10, 11, 12, 13, 14, 15, 16, 'e', 17, 18, 'e', 19, 20, 'e', 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    
    // Bit masks for the bit positions in a 5-bit character
    public static final char[] BIT_MASKS = {16, 8, 4, 2, 1};

    // Per bit count of the last character: borderCharsN[d] lists, by new value, the character that
    // becomes it moving in direction d; neighborCharsN[d] lists the characters on the edge facing d.
    // Directions: 0 north, 1 east, 2 west, 3 south (an odd total bit count swaps 0/1 and 2/3).
    public static final String[] borderChars1 = {"h0", "0h", "0h", "h0"};

    public static final String[] borderChars2 = {"80sh", "hs08", "hs08", "80sh"};
  
    public static final String[] borderChars3 = {"n0w84hds", "8d04swhn", "8d04swhn", "4hdsn0w8"};
  
    public static final String[] borderChars4 = {"b0f4286duhynksqw", "nq02wy8b46hkdfsu", "46hkdfsunq02wy8b", "286db0f4ksqwuhyn"};
  
    public static final String[] borderChars5 = {"p0r21436x8zb9dcf5h7kjnmqesgutwvy", "bc01fg45238967deuvhjyznpkmstqrwx", "238967debc01fg45kmstqrwxuvhjyznp", "14365h7k9dcfesgujnmqp0r2twvyx8zb"};
    
    public static final String[] neighborChars1 = {"h", "0h", "0h", "0"};
    
    public static final String[] neighborChars2 = {"8s", "hs", "08", "0h"};
    
    public static final String[] neighborChars3 = {"nw", "8dsw", "04hn", "08"};

    public static final String[] neighborChars4 = {"bfuy", "nqwy", "028b", "04hn"};
    
    public static final String[] neighborChars5 = {"prxz", "bcfguvyz", "0145hjnp", "028b"};
    
    /** String representation of the geo-hash. */
    private String hash = null;
                                                                                              
    private int hashLength = 0;
    
    private int precision = 0;
    boolean valid = false;
    
    private String hashPrefix = null;
    private String adjacentHash = null;
    
    private BoundingBox2 bounds = new BoundingBox2();
    private ReportCollector location = null;
    private int    totalBits = 0;
    
    /**
     * Encodes the given position using the given number of bits.
     */
    public GeoHash(double latitude, double longitude, int precision) {
        bounds = null;
        location = null;
        setHash(encodeHash(latitude, longitude, precision));
    }
    
    public GeoHash(String hash) {
        bounds = null;
        totalBits = 0;
        location = null;
        setHash(hash);
    }
    
    /**
     * Gets the base32 character for a value.
     * @param index value in the range 0-31
     * @return the base32 character, or '-' if the value is out of range
     */
    public static char encodeBase32(int index) {
      if (index < 0 || index >= 32)
        return (char) '-';
      else {
        return "0123456789bcdefghjkmnpqrstuvwxyz".charAt(index);
      }
    } 
    
    public String getHash() {
        return hash;
    }

    /**
     * Gets the base32 character for a value whose bits below the given bit level are cleared.
     * 
     * @param hashKeys
     * @param characterLevel bit level (1-4) within the character; other values leave the value unmasked
     * @return
     */
    public static char encodeBase32Masked(int hashKeys, int characterLevel) {
        if (characterLevel > 0 && characterLevel < 5) {
            hashKeys = hashKeys & ~(BIT_MASKS[characterLevel - 1] - 1);
        }
        return encodeBase32(hashKeys);
    }
    
    /**
     * @return  Bounding area for this geohash, or null if it is invalid
     **/
    public BoundingBox2 toBoundingBox() {
        if (!valid) {
            return null;
        }
        
        BoundingBox2 areaRect = new BoundingBox2();
        char    ch;
        boolean evenBit = true;
        int         characters = hashLength-1;
        char[] hashChars = hash.toCharArray();
      
        for ( int n=0; n < characters; n++ ) {        
            
            int decoded = decodeBase32( hashChars[n] );
            if (decoded < 0) {  // invalid characters
                return null;
            }
            ch = (char) decoded;
            
            // All characters but the last carry 5 bits; the last carries 'precision' bits.
            int charLevels = ( n < characters - 1 )?(5):(precision);

            for (int digitLevel2 = 0; digitLevel2 < charLevels; digitLevel2++) {
    
                int mask = (char) BIT_MASKS[digitLevel2];
                
                // Bits alternate between longitude and latitude, starting with longitude.
                if (evenBit) {
                    areaRect.applyBit(BoundingBox2.Axis.GeohashLongitude, ch, (char)mask);
                } else {
                    areaRect.applyBit(BoundingBox2.Axis.GeohashLatitude, ch, (char)mask);
                }
                
                evenBit = !evenBit;
            }
        }
        return areaRect;
        
    }
    
    public static GeoHash centerHash(BoundingBox2 areaRect, int precision) {

        // Average min and max ranges.
        double latMid = ( areaRect.latitudeRange.min  
            + areaRect.latitudeRange.max) / 2.0d;
        
        // Average min and max ranges.
        double lonMid = ( areaRect.longitudeRange.min 
            + areaRect.longitudeRange.max) / 2.0d;
        return new GeoHash(latMid, lonMid, precision);
    }
    
    /**
     * Returns the geo-hash for the location that is adjacent to this
     * hash in the given direction. NULL if the geo-hash is invalid.
     * @param nwse direction index
     * @return 
     */
    public GeoHash getAdjacent(int nwse) {

        if (!valid) {
            return null;
        }
        
        GeoHash destish = null;
        String neighbors = null;
        String boundary = null;
    
        // The direction index is flipped when the total number of bits is odd.
        int position = ( (getTotalBits() % 2 == 1)?(nwse ^ 1):nwse);

        switch(precision) {
            case 1:
            neighbors = neighborChars1[position];
            boundary = borderChars1[position];
            break;
            case 2:
            neighbors = neighborChars2[position];
            boundary = borderChars2[position];
            break;
            case 3:
            neighbors = neighborChars3[position];
            boundary = borderChars3[position];
            break;
            case 4:
            neighbors = neighborChars4[position];
            boundary = borderChars4[position];
            break;
            case 5:
            neighbors = neighborChars5[position];
            boundary = borderChars5[position];
            break;
            default:
            return null;
        }
        
        destish = new GeoHash(hash.substring(0, hashLength-2) + "5");
        char hashKey = hash.charAt(hashLength-2);
        if (neighbors.contains(String.valueOf(hashKey))) {
            destish = destish.getAdjacent(nwse);
            if (destish == null) {
                return null;
            }
        }
        
        if (boundary.indexOf(hashKey) != -1) {
            int trailingBits = boundary.indexOf(hashKey) << (5 - precision); 
            String level5s = (destish.hash!=null?destish.hash.substring(0, hashLength-2):"")
                + encodeBase32(trailingBits)
                + Integer.toString(precision);
            destish = new GeoHash(level5s);
            
        } else {
            return null;
        }
    
        return destish;
    }

    public String getHashPrefix() {
        if (!valid) {
            return null;
        }
        if (hashPrefix == null) {
            hashPrefix = hash.substring(0, hash.length()-1);
        }
        return hashPrefix;
    }
    
    public String getAdjacentHash() {
        if (adjacentHash == null) {
            String hashPrefix = getHashPrefix();
            if (hashPrefix == null) {
                return null;
            }
            int index = hashPrefix.length()-1;
            char ch = hashPrefix.charAt(index);
            char ch2 = '{';  // used when there is no next character
            if ("0123456789bcdefghjkmnpqrstuvwxyz".indexOf(ch) != -1) {
                int nextIndex = "0123456789bcdefghjkmnpqrstuvwxyz".indexOf(ch) + BIT_MASKS[precision-1];
                if (nextIndex < 32) {
                    ch2 = "0123456789bcdefghjkmnpqrstuvwxyz".charAt(nextIndex);
                }
            }
                        
            adjacentHash = hashPrefix.substring(0, index) + (char) ch2;
        }
        return adjacentHash;
    
    }
  
    public static List<GeoHash> encodeBox(BoundingBox2 areaRect) {
        
        return encodeBoxAtLevel(areaRect, 110);
    }
    
    public static List<GeoHash> encodeBoxAtLevel(BoundingBox2 areaRect
            , int hashKeyLength) {
    
        return encodeBoxRange(areaRect
            , 3
            , hashKeyLength
            , true
            , false
            );
    }
    


    public static List<GeoHash> centerHashWithNeighbors(BoundingBox2 areaRect
            , int precision
            , boolean getCentersOfNeighbors
            ) {
        
        GeoHash basis = centerHash(areaRect, precision);
        List<GeoHash> destish = new ArrayList<GeoHash>();
        
        destish.add(basis);
        
        if (getCentersOfNeighbors) {
            ReportCollector cloud = new ReportCollector(basis);
            List<GeoHash> cl = cloud.toList();
            destish.addAll(cl);
        }
        
        return destish;
    }
    
    
    /** 
     * Encodes the center of the box, adding two bits for each halving of 90 degrees that is
     * still larger than the box's latitude span.
     */
    public static GeoHash encodeBoxMinBits(BoundingBox2 areaRect, int minHashKeyLength, int maxHashKeyLength) {
    
    
        double a = (areaRect.latitudeRange.min  + areaRect.latitudeRange.max) / 2.0d;
        double b = (areaRect.longitudeRange.min + areaRect.longitudeRange.max) / 2.0d;
        int level = minHashKeyLength;
        
        double da = areaRect.latitudeRange.max - areaRect.latitudeRange.min;
        double db = areaRect.longitudeRange.max - areaRect.longitudeRange.min;
        
        if (da > 0.0d && db > 0.0d) {
            double kmLat = 90d;    
            
            while (da < kmLat  &&  level < maxHashKeyLength - 1) {
                kmLat = kmLat * 0.5d;
                level += 2;
            }
        }
        
        return new GeoHash(a, b, level);
         
    }
    
    /**
     *
     * @param bounds
     * @param smallestHashKeyLength
     * @param largestHashKeyLength Maximum length that the cloud should return.
     * @param getCentersOfNeighbors
     * @param getAncestors
     * @return List of geohashes
     */
    public static List<GeoHash> encodeBoxRange(BoundingBox2 bounds, int smallestHashKeyLength, int largestHashKeyLength, boolean getCentersOfNeighbors, boolean getAncestors) {
        GeoHash master = encodeBoxMinBits(bounds, smallestHashKeyLength, largestHashKeyLength);
        return expandHash(master, getCentersOfNeighbors, getAncestors);
    }

    public static List<GeoHash> expandHash(GeoHash master, boolean getCentersOfNeighbors, boolean getAncestors) {
        
        List<GeoHash> destish = new ArrayList<GeoHash>();
        
        destish.add(master);
        
        if (getAncestors) {
            destish.addAll(master.getAncestors());
        }    
        if (getCentersOfNeighbors) {
            ReportCollector cloud = new ReportCollector(master);
            List<GeoHash> cl = cloud.toList();
            destish.addAll(cl);
        }
    
        return destish;
    }
    
    
    /**
     * Lists the hashes of the cells enclosing this geohash at each bit level.
     * @param    withSelf whether to append this hash
     * @return
     */
    public List<String> getNeighborHashes(boolean withSelf) {
        if (!valid) {
            return null;
        }
        
        String hashPrefix = hash.substring(0, hash.length() - 1);
        int precisionForPrefix = precision - 1;
        
        char[] hashBuilder = new char[hash.length() + 2];
        int level = 0;
    
        int precision = precisionForPrefix;
        if (precision == 0) {
            // Drop the last character and use all 5 bits of the one before it.
            hashPrefix = hashPrefix.substring(0, hashPrefix.length()-1);
            precision = 5;
        }
        char[] digits = hashPrefix.toCharArray();
        
        List<String> destish = new ArrayList<String>();
        
        for( int charLevel=0; charLevel < digits.length; charLevel++ ) {
            
            char digit = digits[charLevel];
            
            // Every character but the last is kept as a prefix for the next ones.
            boolean keepIndex = (charLevel != digits.length - 1);
            
            int searchLevels = ( keepIndex )?(5):(precision);
            
            int areaXY = decodeBase32( digit );
            
            for(int maskBitIndex = 1; maskBitIndex <= searchLevels; maskBitIndex++ ) { 
                hashBuilder[level] = encodeBase32Masked( areaXY, maskBitIndex );
                hashBuilder[level+1] = Integer.toString(maskBitIndex).charAt(0);
                destish.add(String.copyValueOf(hashBuilder, 0, level+2));
            }
            
            if ( keepIndex ) {
                hashBuilder[level] = digit;
                level++;
            }
        }
    
        if (withSelf) {
            destish.add(hash);
        }
        
        return destish;
        
    }
    
    /** 
     * @return Parent of this geohash if valid.
     */
    public GeoHash getParent() {
    
        if (!valid) {
            return null;
        }
        
        String parentHash = null;
        int grandparentLength = hashLength;
        int grandparentLevels = precision;
        char ch;
        
        int ch2;
        String tempHash = hash;
    
        int strLen = grandparentLength-2;
        
        String prefix = tempHash.substring(0, strLen);
        
        if (grandparentLevels == 1) {
            if (grandparentLength > 2) {
                parentHash = prefix + "5";
            } else {
                return null;
            }
        } else {
            ch = tempHash.charAt(strLen);
            ch2 = decodeBase32(Character.toUpperCase(ch));
            
            if (ch2 >= 0) {
                // Clear the bits of the last character below the parent's bit level.
                ch2 = ch2 &  ~( ((char) BIT_MASKS[grandparentLevels - 2]) - 1);
                parentHash = prefix 
                    + "0123456789bcdefghjkmnpqrstuvwxyz".charAt(ch2) + Integer.toString(grandparentLevels - 1);
            } else {
                return null;
            }
        }
        
        return new GeoHash(parentHash);
    }
    
    /**
     * @return Ancestors from the grandparent upward; an empty list if there is no grandparent.
     */
    public List<GeoHash> getAncestors() {
        
        GeoHash grandParent = getParent() == null ? null : getParent().getParent();
        
        if (grandParent == null) {
            return new ArrayList<GeoHash>();
        }
        
        List<GeoHash> destish = new ArrayList<GeoHash>();
        List<GeoHash> grandParents = grandParent.getAncestors();
        
        destish.addAll(grandParents);
        destish.add(grandParent);
        return destish;
    }
    
    public void updateTotalBits() {
        if (hash != null) {
            totalBits = (((hashLength-2) * 5) + precision);
        }
    }
    
    public int getTotalBits() {
        return totalBits;
    }
    
    /**
     * Encodes a position with the given number of bits (at most 110) and sets the total bit count.
     * 
     * @param nodeGEX latitude
     * @param nodeGEY longitude
     * @param precision number of bits
     * @return the geohash string
     */
    public String encodeHash(double nodeGEX, double nodeGEY, int precision) {
        
        int maxHashBits = 110;
        
        totalBits = Math.min(precision, maxHashBits);
        
        int characterPrecision = totalBits % 5;
        if (characterPrecision == 0) {
            characterPrecision = 5;
        }
        
        BoundingBox2 areaRect = new BoundingBox2();
        
        String hashBuilder = "";
        
        boolean evenBit = true;
        char    currentChar = 0;
        int         bits = 0;
        
        for(int n=0; n < totalBits; n++) {
            if (evenBit) {
                int mask = (char) BIT_MASKS[bits];
                
                // Average min and max ranges.
                double lonMid = 0.5d * (areaRect.longitudeRange.min + areaRect.longitudeRange.max);
                
                if ( nodeGEY > lonMid ) {
                    currentChar |= mask;
                    areaRect.setLongitudeMin(lonMid);
                } else {
                    areaRect.setLongitudeMax(lonMid);
                }
            } else {
                // Average min and max ranges.
                double latMid = 0.5d * (areaRect.latitudeRange.min + areaRect.latitudeRange.max);
                
                if ( nodeGEX > latMid ) {
                    currentChar |= (char) BIT_MASKS[bits];
                    areaRect.setLatitudeMin(latMid);
                } else {
                    areaRect.setLatitudeMax(latMid);
                }
            }
            
            evenBit = !evenBit;
    
            if ( bits < 5 - 1  
                && n < totalBits-1 ) {
                bits++;
            } else {
                hashBuilder = hashBuilder + encodeBase32(currentChar);
                currentChar = 0;
                bits = 0;
            }
        }
        
        hashBuilder = hashBuilder + characterPrecision;
        return hashBuilder;
    }
  
    public void setHash(String hashKeysString) {
        int precision = 0;
      
        // VALIDATE
        valid = false;
        hashLength = hashKeysString.length();
        
        if ( hashLength >= 2 
        		&&
            hashLength <= 23 ) {
        
            // The last character is the number of bits used in the last hash character.
            precision = (int) hashKeysString.charAt(hashLength - 1) - 48;
            
            // Invalid precisions must be rejected.
            valid = ( precision >= 1 
                && precision <= 5 );
        }
        
        if (valid) {
            hash = hashKeysString;
            hashLength = hashKeysString.length();
            this.precision = precision;
        } else {
            hashLength = 0;
            this.precision = 0;
        }
        updateTotalBits();
    }
    
    /**
     * @param inputChar ASCII Character.
     * @return the base32 value, or -1 if the character has none.
     */
    public int decodeBase32(char inputChar) {
    
        int mappedChar = Character.toUpperCase(inputChar) - 48;
        
        // Check for valid key range .
        if ( mappedChar >= 0 
        && mappedChar < 43 ) {         
            char base32Value = reservedMasks[mappedChar];
            
            if ( base32Value != 'e' ) {
                return base32Value;
            } 
        } 
        
        return -1;
    
    }
  
}
