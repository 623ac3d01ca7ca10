/*
 * Produces and checks salted password hashes through three shared hasher instances, picked by
 * algorithm name in getInstance or by recognizing a stored hash in getInstanceFromHash. Hashing
 * turns the string into UTF-8 bytes, takes a salt from the SaltStrategy unless one is given, runs
 * the HashStrategy with the iteration count and lets it finalize the result into a string.
 * checkPassword reverses this: it finds the hasher whose strategy accepts the stored value,
 * extracts its salt, rehashes the clear password and compares strings. The setters keep each
 * hasher's salt strategy linked to its hash strategy.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 * A central place for generating password hashes and salts with a
 * consistent strategy.
 * 
 * Strings are UTF-8 encoded before hashing. See Utf8.
 *
 * Available hashers:
 *     C42          - SHA-1 based, 4242 iterations, C42 salt strategy.
 *     STANDARD_MD5 - MD5 based, standard salt strategy.
 *     STANDARD_SHA - SHA-1 based, standard salt strategy.
 * </pre>
 */
public class StringHasher implements Serializable
{
    
    private static final long serialVersionUID = 1686355972725139707L;

    private static final Logger log = Logger.getLogger( StringHasher.class.getName() );

    public static final String  ALGORITHM_SHA    = "SHA-1";

    public static final String  ALGORITHM_MD5    = "MD5";

    public static final String  ALGORITHM_C42    = "C42";

    public static final String  ALGORITHM_SHA512 = "SHA-512";
    
    /**
     * Passed unchanged to HashStrategy.hash; the C42 hasher uses 4242 and the standard ones 0.
     */
    private int iterations;

    private final String        name;

    private SaltStrategy        saltStrategy;

    private HashStrategy        hashStrategy;

    /**
     * The constructor overwrites this default through setAlgorithm; it names the digest checked in
     * verifyMethodsExist and appears in messages.
     */
    private String              algorithm        = ALGORITHM_SHA;
    
    /**
     * @return True if all classes and runtime functionality necessary to execute password
     * validation and generation are detected at runtime. Returns false otherwise.
     */
    public boolean verifyMethodsExist( Logger log)
    {
        /* Requirements:
         * 1. SecureRandomUtil must be able to verify its algorithm.
         * 2. MessageDigest must be able to instantiate this hasher's algorithm.
         */
        boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
        // The log parameter shadows the class logger, so failures go to the caller's logger; the
        // random source is checked before the digest, and the first failure returns false.
        if( !saAlgorithm )
        {
            log.log( Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, "+
                "SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }

        // Only the digest named by this hasher's algorithm is tried, for example SHA-1 for the C42
        // hasher.
        try{ MessageDigest.getInstance( algorithm ); }
        catch( NoSuchAlgorithmException e )
        {
            log.log( Level.SEVERE, "Unable to validate passwords or create password hashes. Missing library, "+
                "MessageDigest.getInstance(\"SHA-1\").");
            return false;
        }

        return true;
    }

    /**
     * Built with ALGORITHM_SHA because setAlgorithm rejects the name C42; what sets it apart is
     * its hash and salt strategies and its 4242 iterations.
     */
    public static final StringHasher C42           = new StringHasher( "C42 Hasher", ALGORITHM_SHA, HashStrategy.C42,
                                                       SaltStrategy.buildC42(), 4242 );

    public static StringHasher STANDARD_MD5 = new StringHasher( "Standard MD5 Hasher", ALGORITHM_MD5, HashStrategy.STANDARD_MD5,
                                                        SaltStrategy.buildStandard(), 0 );

    public static StringHasher STANDARD_SHA = new StringHasher( "Standard SHA-1 Hasher", ALGORITHM_SHA, HashStrategy.STANDARD_SHA,
                                                        SaltStrategy.buildStandard(), 0 );

    /**
     * Matches by name. The C42 name maps to the C42 instance even though its digest is SHA-1, and
     * any other name, SHA-512 included, throws.
     */
    public static StringHasher getInstance( String algorithm )
    {
        if ( LangUtils.equals( algorithm, ALGORITHM_MD5 ))
        {
            return STANDARD_MD5;
        }
        else if ( LangUtils.equals( algorithm, ALGORITHM_SHA ))
        {
            return STANDARD_SHA;
        }
        else if ( LangUtils.equals( algorithm, ALGORITHM_C42 ))
        {
            return C42;
        }
        throw new DebugRuntimeException( "Unknown " + StringHasher.class.getSimpleName() + " - " + algorithm );
    }
    
    public static StringHasher getInstanceFromHash( String hashedPw )
    {
        // The order matters: the first hash strategy that accepts the string wins, with C42 tried
        // before MD5 and SHA, so a value that several strategies accept resolves to the earlier
        // one.
        if ( C42.isValidHash( hashedPw ) )
        {
            return C42;
        }
        else if ( STANDARD_MD5.isValidHash( hashedPw ) )
        {
            return STANDARD_MD5;
        }
        else if( STANDARD_SHA.isValidHash( hashedPw ) )
        {
            return STANDARD_SHA;
        }
        else
        {
            log.finer( "Unable to determine algorithm for hashed password." );
            return null;
        }
    }

    /**
     * If we can determine if this password was "hashed", then return it.
     * If not, then return a bogus value so as to not include a clear-text password in logs.
     */
    public static String logPassword( String password )
    {
        // A value that any strategy accepts as a hash is returned as is; anything else is masked
        // as four asterisks.
        StringHasher hasher = StringHasher.getInstanceFromHash( password );
        if ( hasher != null )
        {
            return password;
        }
        return "****";
    }

    /**
     * Returns false if either value is empty. A stored value that is not a recognized hash
     * matches an equal clear password directly; otherwise the clear password is hashed with
     * the stored hash's algorithm and salt and compared.
     * @param clearPassword Not null.
     * @param storedPasswordHash Not null.
     */
    public static boolean checkPassword( String clearPassword, String storedPasswordHash )
    {
        if ( !LangUtils.hasValue( clearPassword ) || !LangUtils.hasValue( storedPasswordHash ))
        {
            return false;
        }
        
        StringHasher pwHasher = StringHasher.getInstanceFromHash( storedPasswordHash );
        if ( pwHasher == null )
        {
            return LangUtils.equals( clearPassword, storedPasswordHash );
        }
        else
        {
            // Rehashing with the salt taken from the stored value reproduces the stored string
            // when the clear password is correct.
            byte[] salt = pwHasher.getSalt( storedPasswordHash );
            String checkHash = pwHasher.hash( clearPassword, salt );
            // If the stored value starts with {SHA}, the computed string is compared as is. If it
            // has no brace prefix, the first {SMD5}, {MD5}, {SSHA}, {SHA} or {SHA-512} tag is
            // removed from the computed string, so both stored forms can match.
            if ( !storedPasswordHash.startsWith( "{" ) )
            {
                // Stored hash has no prefix, so strip it from the computed one.
                checkHash = checkHash.replaceFirst( "\\{(SMD5|MD5|SSHA|SHA|SHA-512)\\}", "" );
            }
            log.finer( "Comparing " + checkHash + " with " + storedPasswordHash + " using "
                + pwHasher.algorithm );
            return checkHash.equals( storedPasswordHash );
        }
    }

    /**
     * setHashStrategy runs before setSaltStrategy, so the salt strategy is linked once both are
     * present; an unsupported algorithm throws IllegalArgumentException before either strategy is
     * set.
     */
    public StringHasher( String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations )
    {
        this.name = name;
        setAlgorithm( algorithm );
        setHashStrategy( hashStrategy );
        setSaltStrategy( saltStrategy );
        setIterations( iterations );
    }

    public void setAlgorithm( String algorithm )
    {
        // Accepts only SHA-1, MD5 and SHA-512; any other name, including C42 and null, throws.
        if ( ALGORITHM_SHA.equals( algorithm ) || ALGORITHM_MD5.equals( algorithm ) 
            || ALGORITHM_SHA512.equals( algorithm ))
            this.algorithm = algorithm;
        else
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
    }

    /**
     * Either setter may be called first: whichever runs second hands the hash strategy to the salt
     * strategy, and later changes keep the two in step.
     */
    public void setSaltStrategy( SaltStrategy strategy )
    {
        this.saltStrategy = strategy;
        if ( this.hashStrategy != null )
            this.saltStrategy.setHashStrategy( hashStrategy );
    }

    public void setHashStrategy( HashStrategy strategy )
    {
        if ( this.saltStrategy != null )
            this.saltStrategy.setHashStrategy( strategy );
        this.hashStrategy = strategy;
    }

    public byte[] getSalt( String hashSalt )
    {
        // Delegates to the salt strategy, which reads the salt out of a stored hash string.
        return saltStrategy.extractSalt( hashSalt );
    }
    
    public void setIterations( int iters )
    {
        this.iterations = iters;
    }

    public boolean isValidHash( String hashSalt )
    {
        // Only the hash strategy decides; the salt strategy is not consulted.
        return hashStrategy.isValidHash( hashSalt );
    }

    public String hash( String password )
    {
        return hash( Utf8.getBytes( password ) );
    }

    public String hash( byte[] password )
    {
        // A new salt is requested on every call, so this overload creates new hashes; checking
        // uses the overload that takes the stored salt.
        byte[] bSalt = saltStrategy.generateSalt();
        return hash( password, bSalt );
    }

    public String hash( String password, byte[] salt )
    {
        return hash( Utf8.getBytes( password ), salt );
    }

    public String hash( byte[] password, byte[] salt )
    {
        // Null and empty are treated differently: null throws, while empty returns null before any
        // salt or hashing work.
        if ( password == null )
        {
            throw new IllegalArgumentException( "Unable to create password hash. The password is null." );
        }
        if ( password.length == 0 )
        {
            // a blank password yields no hash
            return null;
        }
        // A null salt falls back to an empty array, so the strategies always receive a non-null
        // salt.
        byte[] bSalt = SaltStrategy.EMPTY_BYTE_ARRAY;
        if ( salt != null )
        {
            bSalt = salt;
        }
        try
        {

            byte[] hash = hashStrategy.hash( password, bSalt, iterations );
            return hashStrategy.finalize( hash, bSalt );
        }
        catch ( Throwable e )
        {
            // Any failure in the strategies, checked or not, surfaces as an unchecked
            // RuntimeException that names the algorithm.
            throw new RuntimeException( "Unable to get password hash for algorithm: " + algorithm, e );
        }
    }

    /**
     * Prints sample hashes for the three hashers, then runs checkPassword against fixed stored
     * values with and without brace prefixes and reports each result.
     */
    public static void main( String[] args )
    {
        System.out.println( "C42        salt exmaple: " + C42.hash( "admin" ) );

        System.out.println( "MD5        salt example: " + STANDARD_MD5.hash( "admin" ) );
        System.out.println( "SHA        salt example: " + STANDARD_SHA.hash( "admin" ) );

        compare( "admin", "admin" );
        compare( "yomomma", "asdfdf" );
        compare( "yomomma", "V66qCJIE0qRoqP0aVIREJw==" );
        compare( "yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==" );
        compare( "yomomma", "{SMD5}pD8QeaE5Iz96lTiYpUvlkq8WLG4=" );
        compare( "yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg" );
        compare( "yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==" );
        compare( "yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6" );
        compare( "yomomma", "{SSHA}zbKEEGR133PwCQegYaflxQGd9y4KOR1XPfEL3g==" );
        compare( "yomomma", "ERa6r2bWbbLNtMQnDuhVAl6aV4s=" );
        compare( "yomomma", "{SHA}ERa6r2bWbbLNtMQnDuhVAl6aV4s=" );
        StringHasher c42Hasher = C42;
        // Checks a fixed stored value that the message treats as C42 output, then one freshly
        // generated by the C42 hasher, testing both salt extraction and generation.
        if ( checkPassword( "admin", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10=" ) )
        {
            System.out.println( "C42 password compare with an existing generated password works." );
        }
        else
        {
            System.out.println( "!!! Oops. C42 password compare failed!" );
        }
        String hash = c42Hasher.hash( "yomomma" );
        if ( checkPassword( "yomomma", hash ) )
        {
            System.out.println( "C42 password generation and compare works." );
        }
        else
        {
            System.out.println( "!!! Oops. C42 password generation and compare failed!" );
        }
    }

    private static void compare( String clearPassword, String hashedPassword )
    {
        // Prints either a match line or a failure line; nothing is thrown or returned.
        if ( checkPassword( clearPassword, hashedPassword ) )
        {
            System.out.println( hashedPassword + " matches." );
        }
        else
        {
            System.out.println( "!!! Oops. " + hashedPassword + " is not a hash for " + clearPassword );
        }
    }

    @Override
    public String toString()
    {
        // Returns the display name given at construction, such as "C42 Hasher".
        return name;
    }
}
