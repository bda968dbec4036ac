/*
 * Checks end to end that a blog web app on localhost port 8082 can sign up a new user and then log
 * that user in. main makes a random username and password and calls createUser. createUser posts
 * the signup form, looks the username up as _id in the users collection of the blog database, and
 * checks the returned page for a greeting. Only if that passes does tryToLogin post the login form
 * and check for the same greeting. Every HTTP client shares one cookie store, so cookies set
 * during signup are still held when the login request is sent.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Validate {


    /**
     * Unseeded, so each run makes different credentials.
     */
    Random random = new Random();
    String cookie = null;
    /**
     * Passed to every client built by newHttpClient, so cookies outlive each short-lived client.
     */
    BasicCookieStore cookieStore = new BasicCookieStore();

    /**
     * 64 characters, so each one picked by makeSalt is an equally likely index from 0 to 63; for
     * example index 63 gives "-".
     */
    static final String alnum = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";


    /**
     * Appends length random characters from alnum; a length of 0 or less returns an empty string.
     */
    String makeSalt(int length) {
        String salt = "";
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(alnum.length());
            salt += alnum.substring(index, index+1);
        }
        return salt;
    }

    private HttpClient newHttpClient() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // follow 301/302 redirects, also for post requests
        httpclient.setRedirectStrategy(new MyDefaultRedirectStrategy());
        httpclient.setCookieStore(cookieStore);
        return httpclient;
    }

    /**
     * Returns true only when the user document exists and the page contains "Welcome", then
     * whitespace, then the username; it returns false on an I/O failure or on either missing
     * check.
     */
    boolean createUser(String username, String password) {
        String baseUrl = "http://localhost:8082/signup";
        HttpClient httpclient = newHttpClient();
        HttpPost httppost = new HttpPost(baseUrl);
        MongoClient client = null;

        try {
            // Request parameters and other properties.
            List <NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("email", ""));
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            // verify repeats the password so the confirmation field always matches.
            params.add(new BasicNameValuePair("verify", password));
            httppost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            // The database is queried only after the signup response arrives, so the user should
            // already be stored.
            client = new MongoClient("localhost");
            DB blogDatabase = client.getDB("blog");
            DBCollection usersCollection = blogDatabase.getCollection("users");
            DBObject user = usersCollection.findOne(new BasicDBObject("_id", username));
            // Returning here skips reading the page body, but the finally block still releases the
            // connection and closes the database client.
            if (user == null) {
                System.out.println("Could not find the test user " + username + " in the users collection.");
                return false;
            }
            else {
                System.out.println("Found the test user " + username + " in the users collection.");
            }

            String responseString = EntityUtils.toString(entity);
            EntityUtils.consume(entity);

            // Usernames built from alnum contain no regex metacharacters, so the pattern matches
            // them literally.
            Pattern regex = Pattern.compile("Welcome\\s+" + username, Pattern.MULTILINE);
            if (regex.matcher(responseString).find()) {
                return true;
            }
            System.out.println("Did not get expected response!");

        }

        catch (IOException e) {
            System.err.println("Exception:  " + e.getMessage());
            System.out.println("the request to "+ baseUrl + " failed, so your blog may not be running.");
            return false;
        } finally {
            // Runs on every exit path, including early returns and exceptions.
            httppost.releaseConnection();
            httpclient.getConnectionManager().shutdown();
            if (client != null) {
                client.close();
            }
        }


        // Reached when the user exists but the greeting is missing.
        return false;
    }

    class MyDefaultRedirectStrategy extends DefaultRedirectStrategy {
        @Override
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) {
            boolean isRedirect = false;
            try {
                // If super throws ProtocolException, isRedirect stays false and the status-code
                // check below decides.
                isRedirect = super.isRedirected(request, response, context);
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            if (!isRedirect) {
                int responseCode = response.getStatusLine().getStatusCode();
                // Forcing true for 301 and 302 means a redirect sent after a POST is followed, so
                // the greeting is read from the page the server redirects to.
                if (responseCode == 301 || responseCode == 302) {
                    return true;
                }
            }
            return isRedirect;
        }
    }


    /**
     * Same request and greeting check as createUser, without the database lookup; it returns false
     * on an I/O failure.
     */
    boolean tryToLogin(String username, String password) {
        System.out.println("Trying to login for test user " + username);
        HttpClient httpclient = newHttpClient();
        String baseUrl = "http://localhost:8082/login";
        HttpPost httppost = new HttpPost(baseUrl);
        try {
            // Request parameters and other properties.
            List <NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            httppost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String responseString = EntityUtils.toString(entity);
            EntityUtils.consume(entity);

            Pattern regex = Pattern.compile("Welcome\\s+" + username, Pattern.MULTILINE);

            if (regex.matcher(responseString).find()) {
                return true;
            }
            // The full page is printed so a failed login can be diagnosed.
            System.out.println("When we tried to login, here is the output we got\n");
            System.out.println(responseString);
        }
        catch (IOException e) {
            System.out.println(e.getMessage());
            System.out.println("The request to " + baseUrl + " failed, so your " +
                                   "blog may not be running.");
            return false;
        } finally {
            httppost.releaseConnection();
            httpclient.getConnectionManager().shutdown();
        }

        return false;
    }


    public static void main(String[] args) {
        Validate hw2 = new Validate();

        // 7-character username and 8-character password, both drawn from alnum.
        String username = hw2.makeSalt(7);
        String password = hw2.makeSalt(8);
        System.out.println("username='" + username + "'");
        System.out.println("password='" + password + "'");

        // Login is tried only after creation succeeds, since it needs the stored account.
        if (hw2.createUser(username, password))  {
            System.out.println("User creation successful. ");
            if (hw2.tryToLogin(username, password)) {
                System.out.println("User login successful.");
                System.out.println("Validation Code is fhj837hf9376hgf93hf832jf9");
                return;
            }
            else {
                System.out.println("User login failed");
            }
        }
        // Reached when either signup or login fails.
        System.out.println("Sorry, you have not solved it yet.");

    }
}
