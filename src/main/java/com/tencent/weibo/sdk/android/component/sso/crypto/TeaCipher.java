/*
 * Encrypts and decrypts byte arrays with a 16-round TEA block cipher over 8-byte blocks, chained
 * so each block depends on the one before it. encrypt puts 3 to 10 random bytes in front of the
 * data and seven zero bytes after it, then pushes each filled 8-byte block through flushBlock. The
 * low three bits of the first random byte record how many of the random bytes are extra. decrypt
 * undoes this block by block through loadBlock and rejects input whose trailing bytes do not come
 * out as zero. Both paths keep their progress in the shared position fields and iv, so one
 * instance must not run two calls at once.
 */
package com.tencent.weibo.sdk.android.component.sso.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class TeaCipher
{
  /**
   * Index of the next byte to fill or read inside the current 8-byte block; reaching 8 triggers a
   * flush or a load.
   */
  private int blockPos;
  /**
   * While encrypting, the previous block before encryption (plaintext XOR previous ciphertext);
   * while decrypting, the most recently decrypted block.
   */
  private byte[] iv;
  /**
   * Offset of the next 8-byte block in output when encrypting, or in data when decrypting.
   */
  private int outPos;
  private byte[] output;
  private byte[] key;
  private int padCount;
  private Random random;
  private byte[] block;
  private boolean firstBlock;
  /**
   * Bytes of ciphertext consumed so far while decrypting; loadBlock stops once this reaches len.
   */
  private int plainLen;
  /**
   * Offset of the previous ciphertext block, which is XORed into the current block for chaining.
   */
  private int prevPos;

  public TeaCipher()
  {
    this.firstBlock = true;
    this.random = new Random();
  }

  /**
   * Reads up to 8 bytes big-endian. Every call in this class passes 4, e.g. {0x12,0x34,0x56,0x78}
   * gives 0x12345678, which the final expression leaves unchanged because the high 32 bits are
   * zero.
   */
  public static long bytesToLong(byte[] data, int start, int len) {
    long v = 0L;
    int end = start + (len > 8 ? 8 : len);
    for (int i = start; i < end; i++) {
      v <<= 8;
      v |= 0xFF & data[i];
    }
    return v >>> 32 | 0xFFFFFFFFL & v;
  }

  /**
   * Returns the plaintext, or null when len is not a multiple of 8, is under 16, leaves a negative
   * count after the padding, or ends in bytes that do not decrypt to zero. key must hold at least
   * 16 bytes.
   */
  public byte[] decrypt(byte[] data, int start, int len, byte[] key) {
    this.prevPos = 0;
    this.outPos = 0;
    this.key = key;

    // Holds zeros in place of a previous ciphertext block, so the first block is chained against
    // zeros, as encrypt does with its all-zero iv.
    byte[] dataTmp = new byte[start + 8];

    if (len % 8 != 0) {
      return null;
    }
    if (len < 16) {
      return null;
    }
    this.iv = decryptBlock(data, start);

    // The low three bits give the pad count. count = len - pad - 10 is the plaintext length, e.g.
    // len 16 with pad 1 gives 5.
    this.blockPos = (0x7 & this.iv[0]);
    int count = len - this.blockPos - 10;
    if (count < 0) {
      return null;
    }

    for (int i = start; i < dataTmp.length; i++) {
      dataTmp[i] = 0;
    }

    this.output = new byte[count];
    this.prevPos = 0;
    this.outPos = 8;
    this.plainLen = 8;

    // Steps past the first byte and its pad bytes; the loop then skips the two further random
    // bytes, mirroring encrypt.
    this.blockPos += 1;
    this.padCount = 1;
    while (this.padCount <= 2) {
      if (this.blockPos < 8) {
        this.blockPos += 1;
        this.padCount += 1;
      }
      if (this.blockPos == 8) {
        if (!loadBlock(data, start, len)) {
          return null;
        }
        // From here on the real ciphertext supplies the previous block.
        dataTmp = data;
      }
    }
    int i = 0;

    while (count != 0) {
      if (this.blockPos < 8) {
        this.output[i] = ((byte)(dataTmp[(this.prevPos + start + this.blockPos)] ^ this.iv[this.blockPos]));

        i++;
        count--;
        this.blockPos += 1;
      }
      if (this.blockPos == 8) {
        // Points prevPos at the ciphertext block just consumed, so the next block's plaintext is
        // XORed with it.
        this.prevPos = (this.outPos - 8);
        if (!loadBlock(data, start, len)) {
          return null;
        }
        dataTmp = data;
      }

    }

    // The seven zero bytes appended by encrypt must decrypt to zero; any other value means a wrong
    // key or damaged data.
    for (this.padCount = 1; this.padCount < 8; this.padCount += 1) {
      if (this.blockPos < 8) {
        if ((dataTmp[(this.prevPos + start + this.blockPos)] ^ this.iv[this.blockPos]) != 0)
          return null;
        this.blockPos += 1;
      }
      if (this.blockPos == 8) {
        this.prevPos = this.outPos;
        if (!loadBlock(data, start, len)) {
          return null;
        }
        dataTmp = data;
      }
    }
    return this.output;
  }

  /**
   * Returns len + pad + 10 bytes, always a multiple of 8. For example, len 5 gives (5+10)%8 = 7,
   * so pad = 1 and the output is 16 bytes. key must hold at least 16 bytes.
   */
  public byte[] encrypt(byte[] data, int start, int len, byte[] key)
  {
    this.block = new byte[8];
    this.iv = new byte[8];
    this.blockPos = 1;
    this.padCount = 0;

    this.prevPos = 0;
    this.outPos = 0;

    this.key = key;

    this.firstBlock = true;

    this.blockPos = ((len + 10) % 8);
    if (this.blockPos != 0) {
      this.blockPos = (8 - this.blockPos);
    }

    this.output = new byte[len + this.blockPos + 10];
    // The low three bits carry pad for decrypt; the high five bits are random.
    this.block[0] = ((byte)(this.blockPos | 0xF8 & nextRandomInt()));

    int i = 1;

    while (i <= this.blockPos) {
      this.block[i] = ((byte)(0xFF & nextRandomInt()));

      i++;
    }

    this.blockPos += 1;

    i = 0;

    while (i < 8) {
      this.iv[i] = 0;

      i++;
    }

    this.padCount = 1;
    while (this.padCount <= 2) {
      if (this.blockPos < 8) {
        this.block[this.blockPos] = ((byte)(0xFF & nextRandomInt()));

        this.blockPos += 1;
        this.padCount += 1;
      }
      if (this.blockPos == 8) {
        flushBlock();
      }

    }

    // Copies the payload one byte at a time and flushes each time 8 bytes are filled.
    while (len > 0) {
      if (this.blockPos < 8) {
        this.block[this.blockPos] = data[start];
        len--;
        this.blockPos += 1;
        start++;
      }
      if (this.blockPos == 8) {
        flushBlock();
      }

    }

    // Seven zero bytes end the message; decrypt checks them to reject a wrong key.
    this.padCount = 1;
    while (this.padCount <= 7) {
      if (this.blockPos < 8) {
        this.block[this.blockPos] = 0;

        this.blockPos += 1;
        this.padCount += 1;
      }
      if (this.blockPos == 8) {
        flushBlock();
      }

    }

    return this.output;
  }

  public byte[] encrypt(byte[] data, byte[] key) {
    return encrypt(data, 0, data.length, key);
  }

  /**
   * Encrypts one big-endian 8-byte block with the 128-bit key split into four 32-bit words. int
   * arithmetic wraps modulo 2^32, which the rounds rely on.
   */
  private byte[] encryptBlock(byte[] buffer)
  {
    try
    {
      int y = (int)bytesToLong(buffer, 0, 4);
      int z = (int)bytesToLong(buffer, 4, 4);

      int a = (int)bytesToLong(this.key, 0, 4);
      int b = (int)bytesToLong(this.key, 4, 4);
      int c = (int)bytesToLong(this.key, 8, 4);
      int d = (int)bytesToLong(this.key, 12, 4);

      int n = 16;

      int delta = (int)(0xFFFFFFFFL & 2654435769L);
      int sum = 0;

      while (n-- > 0) {
        sum += delta;
        y += ((z << 4) + a ^ z + sum ^ (z >>> 5) + b);
        z += ((y << 4) + c ^ y + sum ^ (y >>> 5) + d);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeInt(y);
      dos.writeInt(z);

      dos.close();
      return baos.toByteArray();
    } catch (IOException e) {
    }
    return null;
  }

  private byte[] decryptBlock(byte[] v, int start)
  {
    try {
      int y = (int)bytesToLong(v, start, 4);
      int z = (int)bytesToLong(v, start + 4, 4);

      int a = (int)bytesToLong(this.key, 0, 4);
      int b = (int)bytesToLong(this.key, 4, 4);
      int c = (int)bytesToLong(this.key, 8, 4);
      int d = (int)bytesToLong(this.key, 12, 4);

      int n = 16;

      int delta = (int)(0xFFFFFFFFL & 2654435769L);
      // delta times 16 modulo 2^32, the sum reached after the 16 encryption rounds, counted back
      // down here.
      int sum = (int)(0xFFFFFFFFL & 3816266640L);

      while (n-- > 0) {
        z -= ((y << 4) + c ^ y + sum ^ (y >>> 5) + d);
        y -= ((z << 4) + a ^ z + sum ^ (z >>> 5) + b);
        sum -= delta;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeInt(y);
      dos.writeInt(z);

      dos.close();
      return baos.toByteArray();
    } catch (IOException e) {
    }
    return null;
  }

  private byte[] decryptFromStart(byte[] v)
  {
    return decryptBlock(v, 0);
  }

  /**
   * Chains and encrypts the filled block. It XORs the block with the previous ciphertext (or with
   * the zero iv for the first block), encrypts it into output at outPos, and XORs the result with
   * the previous pre-encryption block. The new pre-encryption bytes are then kept in iv for the
   * next call.
   */
  private void flushBlock() {
    this.blockPos = 0;
    while (this.blockPos < 8) {
      if (this.firstBlock)
        this.block[this.blockPos] = ((byte)(this.block[this.blockPos] ^ this.iv[this.blockPos]));
      else {
        this.block[this.blockPos] = ((byte)(this.block[this.blockPos] ^ this.output[(this.prevPos + this.blockPos)]));
      }

      this.blockPos += 1;
    }
    System.arraycopy(encryptBlock(this.block), 0, this.output, this.outPos, 8);
    this.blockPos = 0;
    while (this.blockPos < 8) {
      this.output[(this.outPos + this.blockPos)] = ((byte)(this.output[(this.outPos + this.blockPos)] ^ this.iv[this.blockPos]));

      this.blockPos += 1;
    }
    System.arraycopy(this.block, 0, this.iv, 0, 8);
    this.prevPos = this.outPos;
    this.outPos += 8;
    this.blockPos = 0;

    this.firstBlock = false;
  }

  /**
   * XORs the next ciphertext block into iv and decrypts it in place, advancing plainLen and
   * outPos. Returns true without decrypting once len is reached, and false only if block
   * decryption fails.
   */
  private boolean loadBlock(byte[] data, int offset, int len) {
    this.blockPos = 0;
    while (this.blockPos < 8) {
      if (this.plainLen + this.blockPos >= len) {
        return true;
      }
      this.iv[this.blockPos] = ((byte)(this.iv[this.blockPos] ^ data[(this.outPos + offset + this.blockPos)]));

      this.blockPos += 1;
    }
    this.iv = decryptFromStart(this.iv);
    if (this.iv == null) {
      return false;
    }
    this.plainLen += 8;
    this.outPos += 8;
    this.blockPos = 0;
    return true;
  }

  private int nextRandomInt()
  {
    return this.random.nextInt();
  }

  /**
   * Never returns null: when decryption fails it returns randLength random bytes instead, so
   * callers cannot tell failure from success by the result alone.
   */
  public byte[] decryptWithFallback(byte[] data, byte[] key, int randLength) {
    byte[] decrypted = decrypt(data, 0, data.length, key);
    if (decrypted == null)
    {
      decrypted = randomBytes(randLength);
    }
    return decrypted;
  }

  private byte[] randomBytes(int length) {
    byte[] result = new byte[length];
    this.random.nextBytes(result);
    return result;
  }
}
