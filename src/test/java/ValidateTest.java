/*
 * Runs Validate against a Blog created before each test and stopped after it, so every test starts
 * with its own HTTP server and an empty user collection. One test captures what Validate.main
 * prints by swapping System.out; the others call createUser and tryToLogin directly and check
 * their boolean results and the stored user document.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ValidateTest {

    Blog blog;
    Validate validate = new Validate();

    @Before
    public void startBlog() throws IOException {
        blog = new Blog();
    }

    @After
    public void stopBlog() {
        blog.stop();
    }

    @Test
    public void mainSignsUpLogsInAndPrintsTheCode() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the assertions below read it.
        System.setOut(new PrintStream(printed, true));
        try {
            Validate.main(new String[0]);
        } finally {
            // Restored in finally so that a main that throws does not leave later tests printing
            // into the buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("User login successful."));
        assertTrue(printed.toString().contains("Validation Code is fhj837hf9376hgf93hf832jf9"));
    }

    @Test
    public void signupStoresTheUserAndRefusesATakenName() {
        String username = validate.makeSalt(7);
        assertTrue(validate.createUser(username, "secret"));
        assertNotNull(blog.users.findOne(new BasicDBObject("_id", username)));
        assertFalse(validate.createUser(username, "secret"));
    }

    @Test
    public void loginNeedsTheRightPassword() {
        assertTrue(validate.createUser("reader", "right"));
        assertTrue(validate.tryToLogin("reader", "right"));
        assertFalse(validate.tryToLogin("reader", "wrong"));
    }

    @Test
    public void signupFailsWhenTheBlogIsNotRunning() {
        // Only the HTTP server is stopped here, so MongoDB keeps running.
        blog.http.stop(0);
        assertFalse(validate.createUser("nobody", "secret"));
    }
}
