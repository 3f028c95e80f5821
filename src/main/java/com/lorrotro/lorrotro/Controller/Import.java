package com.lorrotro.lorrotro.Controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for the token import process.
 */
public class Import {

    private static String TAG = "IMPORT";
    /**
     * SharedPreferences file name. Every token registration method reads and writes this same
     * file.
     */
    private static String PREFERENCES = "lorrotro";

    /**
     * Generates an RSA encryption keypair.
     */
    public static AsymmetricCipherKeyPair GenerateSecureKeysPair()
    {
        Log.e("GenerateKP", new SecureRandom().toString());
        //do the crypto work
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // The public exponent is 65537, the modulus is 1536 bits and the prime certainty is 20.
        // ParseSecKeys hard-codes 192 modulus bytes, so the key size must stay 1536.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1536, 20));
        //return public/private keypair
        return generator.generateKeyPair();
    }

    /**
     * Uploads the generated RSA public key.
     * <p>
     * Returns the loading code sent back by the server.
     */
    public static String ParseSecKeys(AsymmetricCipherKeyPair kp) throws Exception
    {
        //get the public key parameters within the key pair
        RSAKeyParameters publicKey = (RSAKeyParameters) kp.getPublic();
        //get the modulus and exponent parameters
        byte[] mod = publicKey.getModulus().toByteArray();
        Log.e(TAG + "MOD", mod.toString());
        byte[] exp = publicKey.getExponent().toByteArray();
        Log.e(TAG + "EXP", exp.toString());
        //copy the data into one large array
        byte[] dataBlock = new byte[203]; // 4 (mod length) + 4 (exp length) + 192 (mod 1536/8 = 192) + 3 (exp)
        Log.e(TAG + "TOBYTEARR", dataBlock.toString());

        // Uploaded layout: modulus length (4 bytes), exponent length (4 bytes), 192 modulus bytes,
        // 3 exponent bytes, 203 bytes in total.
        System.arraycopy(GetBytes(192), 0, dataBlock, 0, 4);
        Log.e(TAG + "GETBYTESMODLEN", String.valueOf(GetBytes(192)));
        Log.e(TAG + "1CNT", dataBlock.toString());
        System.arraycopy(GetBytes(3), 0, dataBlock, 4, 4);
        Log.e(TAG + "2CNT", dataBlock.toString());
        // toByteArray gives 193 bytes for a 1536-bit modulus, because its top bit is set and a
        // zero sign byte is prepended. The copy therefore starts at offset 1.
        System.arraycopy(mod, mod.length - 192, dataBlock, 8, 192); // takes the last 192 bytes, dropping a sign byte
        Log.e(TAG + "MDL", String.valueOf(mod.length - 192));
        Log.e(TAG + "3CNT", dataBlock.toString());
        // 65537 is 0x010001, which is exactly 3 bytes, so the offset here is 0.
        System.arraycopy(exp, exp.length - 3, dataBlock, 200, 3); // takes last 3 bytes
        Log.e(TAG + "4CNT", dataBlock.toString());
        //upload the resulting data
        String sCnt = URLencode(dataBlock);
        Log.e(TAG + "SCNT", sCnt);
        // A failed request makes LoadURL return null, which ends in the exception below.
        String sRet = LoadURL("https://mobile.vendor.example/5a/Default.aspx?type=device&action=new&data=" + sCnt);
        Log.e("LoadingCode-code", String.valueOf(sRet));

        //process the results
        boolean success = false;
        if (sRet != null)
        {
            // LoadURL appends a line separator after every line, so these are removed before the
            // prefix check.
            sRet = sRet.replace("\n", "");
            // A leading 's' marks success, and the remaining characters are the loading code.
            if (sRet.startsWith("s"))
            {
                success = true;
            }
        }

        if (!success){
            throw new Exception("Invalid loading code received.");
        }

        //remove first character (code) from url
        return sRet.substring(1);
    }

    /**
     * Represents an int as a 32 bit byte array in native byte order.
     */
    private static byte[] GetBytes(int i)
    {
        // Native byte order means the bytes depend on the device. E.g. 192 becomes C0 00 00 00 on
        // a little-endian device and 00 00 00 C0 on a big-endian one.
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        buffer.putInt(i);
        return buffer.array();
    }

    /**
     * Decodes a base64 string that has been modified for URL-compliance.
     */
    private static byte[] URLdecode(String sEncoded)
    {
        //string translations
        sEncoded = sEncoded.replace("-", "+");
        sEncoded = sEncoded.replace("_", "/");
        sEncoded = sEncoded.replace("\n", "");
        sEncoded = sEncoded.replace("\r", "");
        // Restores the '=' padding that URLencode strips. E.g. a 271-character string gets one '='
        // to reach 272.
        while (sEncoded.length() % 4 != 0) {
            //length must be divisible by 4
            sEncoded = sEncoded + "=";
        }

        //base64 decode
        return Base64Coder.decode(sEncoded);
    }

    /**
     * Encodes a byte array to a base64 url compliant string.
     */
    private static String URLencode(byte[] data)
    {
        String url64 = new String(Base64Coder.encode(data));
        Log.e("pout", url64);

        //string translations
        url64 = url64.replace("+", "-");
        url64 = url64.replace("/", "_");
        // Padding is dropped here; URLdecode adds it back based on the length.
        url64 = url64.replace("=", "");
        url64 = url64.replace("\n", "");
        url64 = url64.replace("\r", "");

        return url64;
    }

    /**
     * Downloads content from the specified URL, returns a String of the content.
     * Returns null on error.
     */
    private static String LoadURL(String wsURL)
    {
        // The body is read whatever the HTTP status is. Callers detect success only through the
        // 's' prefix.
        BufferedReader reader = null;
        String content = null;
        //load in the remote data
        try
        {
            //set up a http client
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Sends the load-balancing cookie from the previous response, if any, so consecutive
            // calls such as 'new' and then 'query' carry the same cookie.
            addLoadBalancingCookieToClient(httpClient);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(wsURL));

            // Execute HTTP Get Request
            HttpResponse response = httpClient.execute(httpGet);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null)
            {
                // Every line, including the last, gets a separator appended, so non-empty content
                // always ends with one.
                sb.append(line + NL);
            }
            reader.close();
            // Get the MiTokenLB cookie and use it for the next request.
            updateLoadBalancingCookieFromClient(httpClient);

            content = sb.toString();
        }
        catch (URISyntaxException e)
        {
            return null;
        }
        catch (ClientProtocolException e)
        {
            return null;
        }
        catch (IOException e)
        {
            Log.e("app", "Error occurs in loading URL");
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.e("app", "Error occurs in closing reader");
                }
            }
        }

        return content;
    }

    private static final String LOAD_BALANCING_COOKIE_NAME = "MiTokenLB";

    /**
     * Guards the shared cookie across concurrent LoadURL calls.
     */
    private static final Object loadBalancingCookieLock = new Object();

    private static Cookie loadBalancingCookie = null;

    /**
     * Returns the first cookie whose name matches exactly, or null if there is none.
     */
    private static Cookie getCookie(DefaultHttpClient httpClient, String name) {
        List cookies = httpClient.getCookieStore().getCookies();
        for (int i = 0; i < cookies.size(); i ++) {
            Cookie current = (Cookie) cookies.get(i);
            if (current.getName().equals(name)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Adds nothing until a response has set the cookie.
     */
    private static void addLoadBalancingCookieToClient(DefaultHttpClient httpClient) {
        synchronized (loadBalancingCookieLock) {
            if (loadBalancingCookie != null) {
                httpClient.getCookieStore().addCookie(loadBalancingCookie);
            }
        }
    }

    /**
     * If the client's store lacks the cookie, the shared value is reset to null.
     */
    private static void updateLoadBalancingCookieFromClient(DefaultHttpClient httpClient) {
        Cookie newCookie = getCookie(httpClient, LOAD_BALANCING_COOKIE_NAME);
        synchronized (loadBalancingCookieLock) {
            loadBalancingCookie = newCookie;
        }
    }

    /**
     * Encrypted seed import.
     */
    public static byte[] GetSeed(AsymmetricCipherKeyPair kp, String sTransId) {
        // Returns null on a failed request, a reply without the 's' prefix, or a decryption
        // failure. Any other exception is caught and also yields null.
        try
        {
            String sRet = LoadURL("https://mobile.vendor.example/5a/Default.aspx?type=device&action=query&id=" + sTransId);
            Log.e("GetForSeed", String.valueOf(sRet));
            //the input string contains the encrypted start seed
            if (sRet != null && sRet.length() > 0 && sRet.startsWith("s"))
            {
                // Drops the 's' status character before decoding the URL-safe base64 ciphertext.
                byte[] encryptedTokenSeed = URLdecode(sRet.substring(1));

                //create a decryptor
                RSAEngine engine = new RSAEngine();
                // OAEPEncoding with its default SHA-1 digest must match the server's encryption.
                // The private key must belong to the pair whose public half ParseSecKeys uploaded.
                AsymmetricBlockCipher decryptor = new OAEPEncoding(engine);
                decryptor.init(false, kp.getPrivate());

                //decrypt the start seed
                try
                {
                    // The ciphertext must be a single RSA block, which is at most 192 bytes for a
                    // 1536-bit key.
                    return decryptor.processBlock(encryptedTokenSeed, 0, encryptedTokenSeed.length);
                }
                catch (InvalidCipherTextException e)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Extracts a zip file. The given stream is closed, whether or not the extraction succeeds.
     */
    public static void MoveZipEntries(InputStream zipStream, File dirPath) throws IOException {
        ZipInputStream zis = new ZipInputStream(zipStream);
        try {
            ZipEntry eachEntry;
            while ((eachEntry = zis.getNextEntry()) != null) {
                String entryFileName = eachEntry.getName();
                Log.e("net", "Retreived file: " + entryFileName);
                File outFile = new File(dirPath, entryFileName);
                // skip entries that would be written outside the target folder
                if (!outFile.getCanonicalPath().startsWith(dirPath.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Any existing file with the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(outFile);
                try {
                    copyStream(zis, fos, eachEntry);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Pipes the input stream to the output stream.
     * Specialised for ZIP files.
     */
    private static void copyStream(InputStream is, OutputStream os, ZipEntry eachEntry) throws IOException {
        byte buf[] = new byte[4096];
        long entrySize = eachEntry.getSize();
        long read = 0;
        int n = 0;
        // ZipInputStream returns -1 at the end of the current entry, so each call copies only one
        // entry. An entry whose size is unknown (-1, as with a data descriptor) is copied whole.
        while (-1 != (n = is.read(buf)) && (entrySize == -1 || read < entrySize)) {
            os.write(buf, 0, n);
            read += n;
        }
    }

    /** Returns an InputStream tied to a ZIP file from the given URL */
    public static InputStream GetAutoDetectZipInputStream(Context context, String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) (new URL(url).openConnection());
        conn.setRequestProperty("X-MiToken-Client", "android");
        Log.e("conn download", conn.toString());
        // Reading the response code sends the request. The body is returned only for a 2xx reply
        // with ZIP content.
        if (IsGoodZipStream(conn)) {
            InputStream inputStream = conn.getInputStream();
            return inputStream;
        }
        throw new IOException("Invalid response from server.");
    }

    /** Returns an InputStream tied to the theme ZIP file for the given token and screen */
    public static InputStream GetThemeZipInputStream(String customerId, int screenH, int screenW, String tokenSerial, String themeVersion) throws IOException
    {
        String url = "https://mobile.vendor.example/5d.tp/ThemeProvider.aspx?CustomerID=" + customerId + "&screenH=" + screenH
                + "&screenW=" + screenW + "&tokenSerial=" + tokenSerial + "&themeVersion=" + themeVersion;
        HttpURLConnection conn = (HttpURLConnection) (new URL(url).openConnection());
        if (IsGoodZipStream(conn)) {
            InputStream inputStream = conn.getInputStream();
            return inputStream;
        }
        throw new IOException("Invalid response from server.");
    }

    /** Checks for a 2xx response with a ZIP content type */
    private static boolean IsGoodZipStream(HttpURLConnection conn) throws IOException
    {
        String ret = String.valueOf(conn.getResponseCode());
        // Any 2xx code passes. The content type must equal "application/zip" exactly, so a value
        // with parameters such as a charset is rejected.
        return (ret.startsWith("2") && conn.getContentType().equals("application/zip"));
    }

    /** Figures out important token information */
    public static JSONObject GetTokenInfo(String transID) throws JSONException {
        String sRet = LoadURL("https://mobile.vendor.example/5a/Default.aspx?type=device&action=done&id=" + transID);
        // A failed request makes LoadURL return null.
        if (sRet == null) {
            throw new JSONException("No token info received.");
        }
        return new JSONObject(sRet);
    }

    /** Sets up an entry in SharedPreference about this newly initialised token */
    public static void RegisterToken(Context contextIn, String serial)
    {
        SharedPreferences prefs = contextIn.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Registered serials are stored as one comma-separated string, so a serial must not
        // contain a comma.
        String tokens = prefs.getString("tokensInitialised", "");
        // No comma is added before the first entry. Duplicates are not checked, so registering
        // twice stores the serial twice.
        tokens = tokens + ("".equals(tokens) ? "" : ",") + serial;
        prefs.edit().putString("tokensInitialised", tokens).commit();
    }

    /** Checks if a token has been registered */
    public static boolean IsTokenRegistered(Context contextIn, String serial)
    {
        SharedPreferences prefs = contextIn.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Matches exactly. An empty preference splits into a single empty string.
        ArrayList<String> tokenList = new ArrayList<String>(Arrays.asList(prefs.getString("tokensInitialised","").split(",")));
        return (tokenList.contains(serial));
    }

    /** Removes a token from the SharedPreference */
    public static void UnregisterToken(Context contextIn, String serial)
    {
        SharedPreferences prefs = contextIn.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        ArrayList<String> tokenList = new ArrayList<String>(Arrays.asList(prefs.getString("tokensInitialised","").split(",")));
        // remove(Object) drops only the first occurrence, so a serial stored twice stays
        // registered.
        tokenList.remove(serial);
        prefs.edit().putString("tokensInitialised", Util.join(tokenList, ",")).commit();
    }

    public static Boolean DeleteToken (Context contextIn, String serial, File destFolder) {
        Log.e("ImportDelete", "Removing token " + serial);
        // Delete the folder.
        File targetFolder = new File(destFolder, serial);
        boolean succ = true;
        if (targetFolder.exists()) {
          // Only the folder's direct children are deleted, so the folder delete fails if any child
          // is a non-empty directory.
          for (File file : targetFolder.listFiles()) {
            file.delete();
          }
          targetFolder.delete();
        }

        // Returns true regardless of whether the deletes succeeded.
        return succ;
    }

    /**
     * Queries the server for the RSA-encrypted token seed and decrypts it with the private key.
     * Returns null on error.
     */
    public static byte[] GetTokenSeed(AsymmetricCipherKeyPair kp, String sTransId) {
        // Follows the same steps as GetSeed. Returns null on a failed request, a reply without the
        // 's' prefix, or failed decryption.
        try
        {
            String sRet = LoadURL("https://mobile.vendor.example/5a/Default.aspx?type=device&action=query&id=" + sTransId);
            Log.e("GetTokenSeed", String.valueOf(sRet));
            //the input string contains the encrypted start seed
            if (sRet != null && sRet.length() > 0 && sRet.startsWith("s"))
            {
                // Drops the 's' status character before decoding the URL-safe base64 ciphertext.
                byte[] encryptedTokenSeed = URLdecode(sRet.substring(1));

                //create a decryptor
                RSAEngine engine = new RSAEngine();
                AsymmetricBlockCipher decryptor = new OAEPEncoding(engine);
                decryptor.init(false, kp.getPrivate());

                //decrypt the start seed
                try
                {
                    // The ciphertext must be a single RSA block, which is at most 192 bytes for a
                    // 1536-bit key.
                    return decryptor.processBlock(encryptedTokenSeed, 0, encryptedTokenSeed.length);
                }
                catch (InvalidCipherTextException e)
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
