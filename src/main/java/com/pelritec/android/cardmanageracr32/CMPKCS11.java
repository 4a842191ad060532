/*
 * Java side of a bridge to the native library cmpkcs11-jni. Its static native methods list readers
 * and certificates, read and initialise a token, set or change PINs, and import or remove an RSA
 * key with its certificate. Const holds PKCS#11 flag, user-type and return-code values. LoadJNI
 * must run before any native method is called; otherwise the first such call throws
 * UnsatisfiedLinkError. TokenInfo is a plain holder passed to most calls beside the reader name,
 * and callers read its flags as a bit set, such as testing CKF_USER_PIN_LOCKED before an import.
 */
package com.pelritec.android.cardmanageracr32;

public class CMPKCS11 {	
	
	/**
	 * Public mutable fields only, so any code holding the same instance, such as
	 * CMMainActivity.tInfo, sees every change made to it.
	 */
	public static class TokenInfo {
		
		/**
		 * String fields are null and int fields are 0 until something assigns them; no lengths are
		 * enforced here.
		 */
		public String label;
        public String manufacturerID;
        public String model;
        public String serialNumber;
        /**
         * A bit set tested with the CKF_ masks in Const; for example, 0x00040008 has both
         * CKF_USER_PIN_INITIALIZED (0x8) and CKF_USER_PIN_LOCKED (0x40000) set.
         */
        public int flags;
        public int ulMaxPinLen;
        public int ulMinPinLen;
        public int ulTotalPublicMemory;
        public int ulFreePublicMemory;
        public int ulTotalPrivateMemory;
        public int ulFreePrivateMemory;
        public int hardwareVersion_High;   
        public int hardwareVersion_Low;  
        public int firmwareVersion_High;   
        public int firmwareVersion_Low;  	    
	};
	
	public static void LoadJNI() {

		// On Android the name maps to libcmpkcs11-jni.so in the app's native library path; a
		// second call returns without reloading, since System.loadLibrary skips a library already
		// loaded by the same class loader.
		System.loadLibrary("cmpkcs11-jni");
	}
	
	/**
	 * Takes no arguments, so the value it returns can only come from state held on the native side
	 * between calls.
	 */
	public static native int PKCS11GetLastError();
	
	public static native int PKCS11Initialize();
	
	public static native int PKCS11Finalize();
	
	/**
	 * Returns the names as a String array; callers must check for an empty or null result before
	 * indexing it.
	 */
	public static native String[] PKCS11ListReaders();
	
	/**
	 * Returns one byte array per entry, so callers compare entries by content with Arrays.equals
	 * rather than by reference.
	 */
	public static native byte[][] PKCS11ListCertificates(boolean admin, String reader, String serialNumber);
	
	/**
	 * Takes a caller-owned TokenInfo rather than returning one, which leaves the int result free
	 * for a status value.
	 */
	public static native int PKCS11GetTokenInfo(boolean admin, String reader, TokenInfo tInfo);
	
	public static native int PKCS11InitToken(boolean admin, String reader, String serialNumber, String SOPIN, String pin, TokenInfo tInfo);	
	
	public static native int PKCS11InitPin(boolean admin, String reader, String serialNumber, String SOPIN, String pin, TokenInfo tInfo);
	
	/**
	 * userType is a plain int; Const defines CKU_SO as 0, CKU_USER as 1 and CKU_CONTEXT_SPECIFIC
	 * as 2 as user-type values.
	 */
	public static native int PKCS11ChangePin(boolean admin, String reader, String serialNumber, int userType, String oldPIN, String newPIN, TokenInfo tInfo);
	
	/**
	 * The RSA private key comes in CRT form: n is the modulus, e and d the public and private
	 * exponents, p and q the primes, dp and dq the exponents mod p-1 and q-1, and qinv the inverse
	 * of q mod p. The id, subject, issuer, serial, label and certificateEnc arguments go with the
	 * certificate in the same call.
	 */
	public static native int PKCS11ImportRSACertificate(
															boolean admin, 
    														String reader, 
    														String serialNumber, 
    														String userPIN,
    														byte[]	n,
    														byte[] d,
    														byte[] e,
    														byte[] p,
    														byte[] q,
    														byte[] dp,
    														byte[] dq,
    														byte[] qinv,
    														byte[] id,
    														byte[] subject,
    														byte[] issuer,
    														byte[] serial,
    														String label,
    														byte[] certificateEnc,
    														TokenInfo tInfo
    													);
	
	/**
	 * The object to remove is chosen by the ID byte array, together with the reader, serial number
	 * and user PIN.
	 */
	public static native int PKCS11RemoveCertificate(boolean admin, String reader, String serialNumber, String userPIN, byte[] ID, TokenInfo tInfo);

	/**
	 * A non-static inner class, but compile-time static final ints are allowed in it and are read
	 * as CMPKCS11.Const.NAME with no instance. They are inlined into the code that uses them, so
	 * changing a value needs those callers recompiled.
	 */
	public class Const {
		
		/**
		 * Token flag masks of one bit each, so several combine with | and each is tested with
		 * (flags & mask) != 0.
		 */
		public static final int CKF_RNG	= 0x00000001;
		public static final int CKF_WRITE_PROTECTED	= 0x00000002;
		public static final int CKF_LOGIN_REQUIRED = 0x00000004;
		public static final int CKF_USER_PIN_INITIALIZED = 0x00000008;
		public static final int CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;
		public static final int CKF_CLOCK_ON_TOKEN = 0x00000040;
		public static final int CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
		public static final int CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;
		public static final int CKF_TOKEN_INITIALIZED = 0x00000400;
		public static final int CKF_SECONDARY_AUTHENTICATION = 0x00000800;
		/**
		 * Bits 16 to 19 describe the user PIN and bits 20 to 23 the SO PIN in the same order
		 * (count low, final try, locked, to be changed), so CKF_SO_PIN_LOCKED 0x400000 is
		 * CKF_USER_PIN_LOCKED 0x40000 shifted left by four bits.
		 */
		public static final int CKF_USER_PIN_COUNT_LOW = 0x00010000;
		public static final int CKF_USER_PIN_FINAL_TRY = 0x00020000;
		public static final int CKF_USER_PIN_LOCKED	= 0x00040000;
		public static final int CKF_USER_PIN_TO_BE_CHANGED = 0x00080000;
		public static final int CKF_SO_PIN_COUNT_LOW = 0x00100000;
		public static final int CKF_SO_PIN_FINAL_TRY = 0x00200000;
		public static final int CKF_SO_PIN_LOCKED = 0x00400000;
		public static final int CKF_SO_PIN_TO_BE_CHANGED = 0x00800000;
		
		/**
		 * User types are small consecutive values rather than bits, so they are compared with ==
		 * and never masked.
		 */
		public static final int CKU_SO = 0;		
		public static final int CKU_USER = 1;
		public static final int CKU_CONTEXT_SPECIFIC = 2;

		
		/**
		 * Return codes are distinct values rather than bits, so compare them with ==. They are
		 * grouped by range: 0x10 attributes, 0x20 data, 0x30 device, 0xA0 PIN, 0xB0 session and
		 * 0x100 user login.
		 */
		public static final int CKR_OK							              =    0x00;
		public static final int CKR_CANCEL                                    =    0x01;
		public static final int CKR_HOST_MEMORY                               =    0x02;
		public static final int CKR_SLOT_ID_INVALID                           =    0x03;
		public static final int CKR_GENERAL_ERROR                             =    0x05;
		public static final int CKR_FUNCTION_FAILED                           =    0x06;
		public static final int CKR_ARGUMENTS_BAD                             =    0x07;
		public static final int CKR_NO_EVENT                                  =    0x08;
		public static final int CKR_NEED_TO_CREATE_THREADS                    =    0x09;
		public static final int CKR_CANT_LOCK                                 =    0x0A;
		/**
		 * Codes 0x10 to 0x13 concern object attributes.
		 */
		public static final int CKR_ATTRIBUTE_READ_ONLY                       =    0x10;
		public static final int CKR_ATTRIBUTE_SENSITIVE                       =    0x11;
		public static final int CKR_ATTRIBUTE_TYPE_INVALID                    =    0x12;
		public static final int CKR_ATTRIBUTE_VALUE_INVALID                   =    0x13;
		public static final int CKR_DATA_INVALID                              =    0x20;
		public static final int CKR_DATA_LEN_RANGE                            =    0x21;
		/**
		 * Codes 0x30 to 0x32 report device-side failures, including removal of the device.
		 */
		public static final int CKR_DEVICE_ERROR                              =    0x30;
		public static final int CKR_DEVICE_MEMORY                             =    0x31;
		public static final int CKR_DEVICE_REMOVED                            =    0x32;
		public static final int CKR_ENCRYPTED_DATA_INVALID                    =    0x40;
		public static final int CKR_ENCRYPTED_DATA_LEN_RANGE                  =    0x41;
		public static final int CKR_FUNCTION_CANCELED                         =    0x50;
		public static final int CKR_FUNCTION_NOT_PARALLEL                     =    0x51;
		public static final int CKR_FUNCTION_NOT_SUPPORTED                    =    0x54;
		public static final int CKR_KEY_HANDLE_INVALID                        =    0x60;
		public static final int CKR_KEY_SIZE_RANGE                            =    0x62;
		public static final int CKR_KEY_TYPE_INCONSISTENT                     =    0x63;
		public static final int CKR_KEY_NOT_NEEDED                            =    0x64;
		public static final int CKR_KEY_CHANGED                               =    0x65;
		public static final int CKR_KEY_NEEDED                                =    0x66;
		public static final int CKR_KEY_INDIGESTIBLE                          =    0x67;
		public static final int CKR_KEY_FUNCTION_NOT_PERMITTED                =    0x68;
		public static final int CKR_KEY_NOT_WRAPPABLE                         =    0x69;
		public static final int CKR_KEY_UNEXTRACTABLE                         =    0x6A;
		public static final int CKR_MECHANISM_INVALID                         =    0x70;
		public static final int CKR_MECHANISM_PARAM_INVALID                   =    0x71;
		public static final int CKR_OBJECT_HANDLE_INVALID                     =    0x82;
		public static final int CKR_OPERATION_ACTIVE                          =    0x90;
		public static final int CKR_OPERATION_NOT_INITIALIZED                 =    0x91;
		/**
		 * PIN results occupy 0xA0 through 0xA4, with CKR_PIN_LOCKED at 0xA4.
		 */
		public static final int CKR_PIN_INCORRECT                             =    0xA0;
		public static final int CKR_PIN_INVALID                               =    0xA1;
		public static final int CKR_PIN_LEN_RANGE                             =    0xA2;
		public static final int CKR_PIN_EXPIRED                               =    0xA3;
		public static final int CKR_PIN_LOCKED                                =    0xA4;
		/**
		 * Session results run from 0xB0 to 0xB8; 0xB2 has no constant here.
		 */
		public static final int CKR_SESSION_CLOSED                            =    0xB0;
		public static final int CKR_SESSION_COUNT                             =    0xB1;
		public static final int CKR_SESSION_HANDLE_INVALID                    =    0xB3;
		public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED            =    0xB4;
		public static final int CKR_SESSION_READ_ONLY                         =    0xB5;
		public static final int CKR_SESSION_EXISTS                            =    0xB6;
		public static final int CKR_SESSION_READ_ONLY_EXISTS                  =    0xB7;
		public static final int CKR_SESSION_READ_WRITE_SO_EXISTS              =    0xB8;
		public static final int CKR_SIGNATURE_INVALID                         =    0xC0;
		public static final int CKR_SIGNATURE_LEN_RANGE                       =    0xC1;
		public static final int CKR_TEMPLATE_INCOMPLETE                       =    0xD0;
		public static final int CKR_TEMPLATE_INCONSISTENT                     =    0xD1;
		public static final int CKR_TOKEN_NOT_PRESENT                         =    0xE0;
		public static final int CKR_TOKEN_NOT_RECOGNIZED                      =    0xE1;
		public static final int CKR_TOKEN_WRITE_PROTECTED                     =    0xE2;
		public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID             =    0xF0;
		public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE                 =    0xF1;
		public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT          =    0xF2;
		/**
		 * From here on the codes need more than eight bits, e.g. 0x100 is 256, so they must be
		 * held in an int rather than a byte.
		 */
		public static final int CKR_USER_ALREADY_LOGGED_IN                    =    0x100;
		public static final int CKR_USER_NOT_LOGGED_IN                        =    0x101;
		public static final int CKR_USER_PIN_NOT_INITIALIZED                  =    0x102;
		public static final int CKR_USER_TYPE_INVALID                         =    0x103;
		public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN            =    0x104;
		public static final int CKR_USER_TOO_MANY_TYPES                       =    0x105;
		public static final int CKR_WRAPPED_KEY_INVALID                       =    0x110;
		public static final int CKR_WRAPPED_KEY_LEN_RANGE                     =    0x112;
		public static final int CKR_WRAPPING_KEY_HANDLE_INVALID               =    0x113;
		public static final int CKR_WRAPPING_KEY_SIZE_RANGE                   =    0x114;
		public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT            =    0x115;
		public static final int CKR_RANDOM_SEED_NOT_SUPPORTED                 =    0x120;
		public static final int CKR_RANDOM_NO_RNG                             =    0x121;
		public static final int CKR_DOMAIN_PARAMS_INVALID                     =    0x130;
		public static final int CKR_BUFFER_TOO_SMALL                          =    0x150;
		public static final int CKR_INFORMATION_SENSITIVE                     =    0x170;
		public static final int CKR_STATE_UNSAVEABLE                          =    0x180;
		/**
		 * These two adjacent codes, 0x190 and 0x191, describe the native library's initialised
		 * state.
		 */
		public static final int CKR_CRYPTOKI_NOT_INITIALIZED                  =    0x190;
		public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED              =    0x191;		
		public static final int CKR_MUTEX_BAD                                 =    0x1A0;
		public static final int CKR_MUTEX_NOT_LOCKED                          =    0x1A1;		
		/**
		 * The highest code defined here, 0x200, which is 512.
		 */
		public static final int CKR_FUNCTION_REJECTED                         =    0x200;
		
	} 
}
