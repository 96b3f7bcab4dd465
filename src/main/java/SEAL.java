/**
 * Generates a key-dependent stream of pseudo-random bytes from a table-driven word generator. The
 * constructor expands a 40-digit key into three tables, using the 80-step mixing function G and
 * the caching helper gamma: T (512 words), S (256 words) and R (four words per 1024 output bytes,
 * at most 256). For a given index, encrypt seeds the registers A to D from the index and R, then
 * writes words mixed from T and S into the caller's buffer. The same key, index and length always
 * yield the same bytes, which lets a reader XOR them away again.
 */
public class SEAL {


  /**
   * Number of key digits that convertKey produces and G consumes: five words of eight 4-bit digits
   * each.
   */
  private static final int SEALKEY_NBYTES = 40;
  // buffer size (max 2^16 bytes)
  private static final int SEALBUF_MAX_NBYTES = 65535;
  // constants used by G
  private static final int K0 =0x5A827999;
  private static final int K1 =0x6ED9EBA1;
  private static final int K2 =0x8F1BBCDC;
  private static final int K3 =0xCA62C1D6;

  /**
   * State
   */
  private int[] T;
  /**
   * T, S and R are filled once in initializeTables and only read afterwards.
   */
  private int[] S;
  // buffer for R keys
  private int[] R;
  // buffer for permanent context
  private int A;
  /**
   * Working registers, seeded by initialize and advanced by encrypt. They carry over between the
   * two calls, so initialize must run before each 64-step pass.
   */
  private int B;
  private int C;
  private int D;
  // output buffer for N keys
  private int[] N = new int[4];
  // used by gamma function
  private int[] H = new int[5];
  /**
   * Block number whose G output currently sits in H. The value -1 forces the next gamma call to
   * compute.
   */
  private int gamma_idx;
  
  public SEAL(byte[] key, int l) {
    initializeTables(key, l);
  }

  /**
   * circular logical shift
   */
  private int CLS(int s, int a){
    // Rotates left by s bits. Callers use s from 1 to 31.
    return a << s | a >>> 32-s;
  }

  /**
   * circular right shift
   */
  private int CRS(int s, int a){
    // Rotates right by s bits. With s = 0, Java takes the shift by 32 mod 32, so both halves equal
    // a and a comes back unchanged; initialize relies on this for register A.
    return a << 32-s | a >>> s;
  }

  /**
   * F0
   */
  private int F0(int x, int y, int z) {
    // Bitwise choice: each result bit is taken from y where x has a 1, otherwise from z.
    return (x & y) | ((~x) & z);
  }

  /**
   * F1
   */
  private int F1(int x, int y, int z) {
    // Bitwise parity of the three inputs; F3 computes the same.
    return x ^ y ^ z;
  }

  /**
   * F2
   */
  private int F2(int x, int y, int z) {
    // Bitwise majority: a bit is set when at least two of the three inputs have it.
    return (x & y) | (x & z) | (y & z);
  }

  /**
   * F3
   */
  private int F3(int x, int y, int z) {
    return x ^ y ^ z;
  }

  /**
   * G function
   */
  public void G(byte[] x, int i)  {
    int a,b,c,d,e,temp;
    int w[] = new int[80];

    for (int t=0; t<5; t++) {
      // Packs eight key bytes into one word, first byte highest. Each byte must hold one hex digit
      // (0 to 15) so the nibbles do not overlap.
      this.H[t] = x[8*t] << 28 | x[8*t+1] << 24 | x[8*t+2] << 20
                      | x[8*t+3] << 16 | x[8*t+4] << 12 | x[8*t+5] << 8
		      | x[8*t+6] << 4 | x[8*t+7];
    }

    // Only the first message word carries input, the block index i, and words 1 to 15 are zero.
    // Words 16 to 79 are expanded from them by XOR and a one-bit rotation.
    w[0] = i;
    for (int t=1; t<16; t++)
      w[t] = 0;

    for (int t=16; t<80; t++)
      w[t] = CLS(1, w[t-3]^w[t-8]^w[t-14]^w[t-16]);

    a = H[0];
    b = H[1];
    c = H[2];
    d = H[3];
    e = H[4];

    // Four rounds of 20 steps, each round with its own mixing function and constant; every step
    // shifts the five registers along.
    for (int t=0; t<20; t++) {
      temp = CLS(5,a)+F0(b,c,d)+e+w[t]+K0;
      e = d;
      d = c;
      c = CLS(30,b);
      b = a;
      a = temp;
    }

    for (int t=20; t<40; t++) {
      temp = CLS(5,a)+F1(b,c,d)+e+w[t]+K1;
      e = d;
      d = c;
      c = CLS(30,b);
      b = a;
      a = temp; 
    }

    for (int t=40; t<60; t++) {
      temp = CLS(5,a)+F2(b,c,d)+e+w[t]+K2;
      e = d;
      d = c;
      c = CLS(30,b);
      b = a;
      a = temp; 
    }

    for (int t=60; t<80; t++) {
      temp = CLS(5,a)+F3(b,c,d)+e+w[t]+K3;
      e = d;
      d = c;
      c = CLS(30,b);
      b = a;
      a = temp; 
    }

    // H ends as the key words plus the final registers. H is reloaded from the key at the start of
    // each call, so nothing chains from one block index to the next.
    this.H[0] += a;
    this.H[1] += b;
    this.H[2] += c;
    this.H[3] += d;
    this.H[4] += e;
  }


  /**
   * Combines four bytes big-endian into one int. Shifting left by 24 and then right unsigned
   * strips the sign extension from bytes 1 to 3, and byte 0's extra sign bits are shifted out.
   * Example: 0x12, 0xFE, 0x00, 0x01 gives 0x12FE0001.
   */
  private static int assembleIntFromBytes(byte[] input, int offset) {
    int a, b, c, d;
    a = input[offset]<<24;
    b = input[offset+1]<<24>>>8;
    c = input[offset+2]<<24>>>16;
    d = input[offset+3]<<24>>>24;
    return a | b | c | d;
  }

  
  /**
   * Writes val big-endian into buf at counter, never past len: the switch on the bytes left cuts
   * the word short. Example: with len 10 and counter 8, only the top two bytes are written and 10
   * is returned; with four or more bytes left, all four go out. Returns the new counter.
   */
  private int assign_buffer(int counter,byte[] buf,int len,int val) {
    switch (len-counter) {
      case 3:
        buf[counter] = (byte) (val>>>24);
        counter++;
        buf[counter] = (byte) ((val<<8)>>>24);
        counter++;
        buf[counter] = (byte) ((val<<16)>>>24);
        counter++;
        break;
      case 2:
        buf[counter] = (byte) (val>>>24);
        counter++;
        buf[counter] = (byte) ((val<<8)>>>24);
        counter++;
        break;
      case 1:
        buf[counter] = (byte) (val>>>24);
        counter++;
        break;
      case 0:
        break;
      default:
        buf[counter] = (byte) (val>>>24);
        counter++;
        buf[counter] = (byte) ((val<<8)>>>24);
        counter++;
        buf[counter] = (byte) ((val<<16)>>>24);
        counter++;
        buf[counter] = (byte) ((val<<24)>>>24);
        counter++;
        break;
    }
    return counter;
  }


  /**
   * converts a hexadecimal String to byte[], one hex digit per byte
   * (at most SEALKEY_NBYTES digits are used; the rest stays 0)
   * 
   * e.g. key = "67452301efcdab8998badcfe10325476c3d2e1f0"
   * 
   * returns null for a null key or the key "0"
   */
  public static byte[] convertKey(String key) {
    int i;
    byte[] h;
    if (key == null || key.equals("0")) {
      return null;
    }
    h = new byte[SEALKEY_NBYTES];
    for (i=0; i<SEALKEY_NBYTES; i++)
      h[i] = 0;
    try {
      int n = key.length();
      // Keys longer than 40 digits are cut to their first 40.
      if (n > h.length) n = h.length;
      for(i=0; i<n; i++) {
        // Each character becomes one byte from 0 to 15. At the first non-hex character the loop
        // stops and the error is printed, but the digits parsed so far, followed by zeros, are
        // still returned.
        h[i] = Byte.parseByte(key.substring(i, i+1),16);
      }
    }
    catch (NumberFormatException e) {
      System.err.println("Key couldn't be converted...");
    }
    return h;
  }


  /**
   * generates l bytes of key stream for the given index into c
   */
  public void encrypt(int index, int l, byte[] c) {
    int k1,k2,k3,k4,k5,k6,k7,k8;
    int count = 0;
    int l_idx = 0;

    while (true) {
      // Each pass of the outer loop takes the next four R words (index l_idx) and yields 64 × 16 =
      // 1024 bytes. For l = 4096 it runs with l_idx 0 to 3, reading R[0] to R[15], which
      // initializeTables sized as ceil(4096/1024) × 4 = 16.
      initialize(index,l_idx);
      for(int i=1; i<=64; i++) {
        // Masking with 0x7fc keeps bits 2 to 10, a multiple of 4 below 2048, so k/4 is a T index
        // from 0 to 511. Example: A = 0x12345678 gives 0x678, which selects T[414].
        k1 = A & 0x7fc;
        B += T[k1/4];
        A = CRS(9,A);
        B = B ^ A;
        k2 = B & 0x7fc;
        C = C ^ T[k2/4];
        B = CRS(9,B);
        C = C + B;
        k3 = (k1+C) & 0x7fc;
        D = D + T[k3/4];
        C = CRS(9,C);
        D = D ^ C;
        k4 = (k2+D) & 0x7fc;
        A = A ^ T[k4/4];
        D = CRS(9,D);
        A = A + D;
        k5 = (k3+A) & 0x7fc;
        B = B ^ T[k5/4];
        A = CRS(9,A);
        k6 = (k4+B) & 0x7fc;
        C = C + T[k6/4];
        B = CRS(9,B);
        k7 = (k5+C) & 0x7fc;
        D = D ^ T[k7/4];
        C = CRS(9,C);
        k8 = (k6+D) & 0x7fc;
        A = A + T[k8/4];
        D = CRS(9,D);

        // Each step emits four words, each combined with a different S word, so the 64 steps use
        // all 256 S words.
        count = assign_buffer(count,c,l,(B+S[4*i-4]));
        count = assign_buffer(count,c,l,(C^S[4*i-3]));
        count = assign_buffer(count,c,l,(D+S[4*i-2]));
        count = assign_buffer(count,c,l,(A^S[4*i-1]));
        // The only exit. It stops as soon as l bytes are written, even in the middle of a step's
        // four words; with l of 0 nothing is written and it returns after the first step.
        if (count >= l)
          return;
        // Odd steps fold in N[0] and N[1], even steps N[2] and N[3].
        if ((i & 1)==1) {
          A += N[0];
          B += N[1];
          C = C^N[0];
          D = D^N[1];
        } else {
          A += N[2];
          B += N[3];
          C = C^N[2];
          D = D^N[3];
        }
      }
      l_idx++;
    }
  }


  /**
   * used to get the next word for the initialization key tables
   */
  private int gamma(byte[] key, int i) {
		// Each G call yields five words, so word i comes from block i/5 at position i%5, and
		// consecutive words of the same block reuse H. Example: i = 0x1000 + 7 = 4103 gives block
		// 820, word 3.
		int l = i/5;
		if (l != gamma_idx) {
      G(key, l);
      gamma_idx = l;
    }
    return H[i % 5];
  }

  /**
   * converts 4 bytes to hexadecimal String (e.g. "fffe0000")
   * used for debugging only
   */    
  private static String getHexString4(byte[] input, int offset) {
    // toHexString drops leading zeros, so 0x00ab0000 prints as ab0000.
    int x = assembleIntFromBytes(input, offset);
    return Integer.toHexString(x);
  }

  /**
   * converts 8 bytes holding one hex digit each to hexadecimal String
   * (e.g. "fffe0000")
   * used for debugging only
   */    
  private static String getHexString8(byte[] input, int offset) {
	  int a,b,c,d;
    // Shifts each digit into its own nibble, first digit highest. With digits from 0 to 15 the ORs
    // never overlap.
    a = input[offset]<<28;
	  b = input[offset+1]<<24;
	  c = input[offset+2]<<20;
	  d = input[offset+3]<<16;
	  int e,f,g,h;
	  e = input[offset+4]<<12;
	  f = input[offset+5]<<8;
	  g = input[offset+6]<<4;
	  h = input[offset+7];
	  int x = a | b | c | d | e | f | g | h;
	  return Integer.toHexString(x);
  }

  /**
   * the initialize function
   */
  private void initialize(int i, int l) {
    int k1,k2,k3,k4;

    // Spreads the index over the registers by rotating it right 0, 8, 16 and 24 bits, each XORed
    // with one of the four R words for pass l.
    A = CRS(0,i) ^ R[4*l];
    B = CRS(8,i) ^ R[4*l+1];
    C = CRS(16,i) ^ R[4*l+2];
    D = CRS(24,i) ^ R[4*l+3];
    // Two mixing rounds through T run before N is captured, and one more after it, so the starting
    // A to D differ from the N values.
    for (int j=0; j<2; j++) {
			k1 = A & 0x7fc;
      B += T[k1/4];
      A = CRS(9,A);
      k2 = B & 0x7fc;
      C += T[k2/4];
      B = CRS(9,B);
      k3 = C & 0x7fc;
      D += T[k3/4];
      C = CRS(9,C);
      k4 = D & 0x7fc;
      A += T[k4/4];
      D = CRS(9,D);
    }
    // Captured for encrypt, which folds N[0] and N[1] into the registers after odd steps and N[2]
    // and N[3] after even ones.
    N[0] = D;
    N[1] = B;
    N[2] = A;
    N[3] = C;
    k1 = A & 0x7fc;
    B += T[k1/4];
		A = CRS(9,A);
    k2 = B & 0x7fc;
		C += T[k2/4];
		B = CRS(9,B);
    k3 = C & 0x7fc;
    D += T[k3/4];
		C = CRS(9,C);
    k4 = D & 0x7fc;
		A += T[k4/4];
		D = CRS(9,D);
  }


  /**
   * Initialization code for the T, S and R tables
   * necessary for encrypt() to output words.
   */
  private void initializeTables(byte[] key, int l) {
    // The tables are allocated here and filled only once, so an object stays bound to the key
    // given at construction.
    T = new int[512];
    S = new int[256];
    R = new int[256];
    int r_size;
    // clear all tables
    int i;
    for (i=0; i<512; i++) {
      T[i] = 0;
    }
    for (i=0; i<256; i++) {
      S[i] = 0;
    }
    for (i=0; i<256; i++) {
      R[i] = 0;
    }
    // calculate size for R table
    r_size = (int) (Math.ceil((double)l/1024));
    // r_size shall not exceed 64
    if (r_size > 64) {
      r_size = 64;
    }
    // the actual size of R = r_size * L (= 4) ints
    r_size *= 4;
    // initialize all tables with gamma generated values,
    gamma_idx = -1;
    // Primes H with block 0, so T[0] is then served from the cache.
    gamma(key, 0);
    // T
    for (i=0; i<512; i++)
      T[i] = gamma(key, i);
    // S
    for (i=0; i<256; i++)
      S[i] = gamma(key, 0x1000+i);
    // R
    for (i=0; i<r_size; i++)
      R[i] = gamma(key, 0x2000+i);
    return;
  }

  /**
   * main() - starter for testing
   */
  public static void main(String[] args) {
    // Prints the key digits, the first and last words of R, T and S, the first and last 64 bytes
    // of key stream for one index, and the XOR of all 1024 output words.
    String key = "67452301efcdab8998badcfe10325476c3d2e1f0";
    byte[] outbuf = new byte[4096];
    for(int i=0; i<4096; i++) outbuf[i] = 0;
    System.out.println("secret key =\n" +key+"\n");
    byte[] key_array = convertKey(key);
    // printout the generated key:
    System.out.println("key[] =\n" +
                      /* %08x tuples */
                       getHexString8(key_array,0   ) + " "+
                       getHexString8(key_array,8   ) + " "+
                       getHexString8(key_array,16  ) + " "+
                       getHexString8(key_array,24  ) + " "+
                       getHexString8(key_array,32  ) + "\n");
    SEAL test = new SEAL(key_array, 4096);
    // printout R table
    System.out.println("R[] =\n"+
        Integer.toHexString(test.R[0])+" "+Integer.toHexString(test.R[1])+" "+
        Integer.toHexString(test.R[2])+" "+Integer.toHexString(test.R[3])+" "+
        Integer.toHexString(test.R[4])+" "+Integer.toHexString(test.R[5])+" "+
        Integer.toHexString(test.R[6])+" "+Integer.toHexString(test.R[7])+" " + "\n" +
        Integer.toHexString(test.R[8])+" "+Integer.toHexString(test.R[9])+" "+
        Integer.toHexString(test.R[10])+" "+Integer.toHexString(test.R[11])+" "+ 
        Integer.toHexString(test.R[12])+" "+Integer.toHexString(test.R[13])+" "+
        Integer.toHexString(test.R[14])+" "+Integer.toHexString(test.R[15])+"\n");
    // printout T table
    System.out.println("T[]=\n"+
        Integer.toHexString(test.T[0])+" "+Integer.toHexString(test.T[1])+" "+
        Integer.toHexString(test.T[2])+" "+Integer.toHexString(test.T[3])+" "+
        Integer.toHexString(test.T[4])+" "+Integer.toHexString(test.T[5])+" "+
        Integer.toHexString(test.T[6])+" "+Integer.toHexString(test.T[7])+" " + "\n" +
        Integer.toHexString(test.T[8])+" "+Integer.toHexString(test.T[9])+" "+
        Integer.toHexString(test.T[10])+" "+Integer.toHexString(test.T[11])+" "+ 
        Integer.toHexString(test.T[12])+" "+Integer.toHexString(test.T[13])+" "+
        Integer.toHexString(test.T[14])+" "+Integer.toHexString(test.T[15])+" "+
        "\n........................................................................\n" +
        Integer.toHexString(test.T[504])+" "+Integer.toHexString(test.T[505])+" "+
        Integer.toHexString(test.T[506])+" "+Integer.toHexString(test.T[507])+" "+
        Integer.toHexString(test.T[508])+" "+Integer.toHexString(test.T[509])+" "+
        Integer.toHexString(test.T[510])+" "+Integer.toHexString(test.T[511])+"\n");
    // printout S table
    System.out.println("S[]=\n"+
        Integer.toHexString(test.S[0])+" "+Integer.toHexString(test.S[1])+" "+
        Integer.toHexString(test.S[2])+" "+Integer.toHexString(test.S[3])+" "+
        Integer.toHexString(test.S[4])+" "+Integer.toHexString(test.S[5])+" "+
        Integer.toHexString(test.S[6])+" "+Integer.toHexString(test.S[7])+" " + "\n" +
        Integer.toHexString(test.S[8])+" "+Integer.toHexString(test.S[9])+" "+
        Integer.toHexString(test.S[10])+" "+Integer.toHexString(test.S[11])+" "+ 
        Integer.toHexString(test.S[12])+" "+Integer.toHexString(test.S[13])+" "+
        Integer.toHexString(test.S[14])+" "+Integer.toHexString(test.S[15])+" "+
        "\n........................................................................\n" +
        Integer.toHexString(test.S[248])+" "+Integer.toHexString(test.S[249])+" "+
        Integer.toHexString(test.S[250])+" "+Integer.toHexString(test.S[251])+" "+
        Integer.toHexString(test.S[252])+" "+Integer.toHexString(test.S[253])+" "+
        Integer.toHexString(test.S[254])+" "+Integer.toHexString(test.S[255])+"\n");
    // Generates 4096 bytes for one index. The object was built for 4096 bytes, so R holds the 16
    // words this needs.
    test.encrypt(0x13577af, 4096, outbuf);
    System.out.println("outbuf[] =\n"+
        /* %08x tuples */
        getHexString4(outbuf,0    ) + " " +
        getHexString4(outbuf,4    ) + " " +
        getHexString4(outbuf,8    ) + " " +
        getHexString4(outbuf,12   ) + " " +
        getHexString4(outbuf,16   ) + " " +
        getHexString4(outbuf,20   ) + " " +
        getHexString4(outbuf,24   ) + " " +
        getHexString4(outbuf,28   ) + " " +
        "\n" +
        getHexString4(outbuf,32   ) + " " +
        getHexString4(outbuf,36   ) + " " +
        getHexString4(outbuf,40   ) + " " +
        getHexString4(outbuf,44   ) + " " +
        getHexString4(outbuf,48   ) + " " +
        getHexString4(outbuf,52   ) + " " +
        getHexString4(outbuf,56   ) + " " +
        getHexString4(outbuf,60   ) + " " +
        "\n........................................................................\n" +
        getHexString4(outbuf,4064 ) + " " +
        getHexString4(outbuf,4068 ) + " " +
        getHexString4(outbuf,4072 ) + " " +
        getHexString4(outbuf,4076 ) + " " +
        getHexString4(outbuf,4080 ) + " " +
        getHexString4(outbuf,4084 ) + " " +
        getHexString4(outbuf,4088 ) + " " +
        getHexString4(outbuf,4092 ) + " " +
        "\n");
    int xor = 0;
    for (int i=0; i<4096; i+=4)
      xor ^= assembleIntFromBytes(outbuf, i);
    System.out.println("XOR = 0x" + Integer.toHexString(xor));
    
	}

}
