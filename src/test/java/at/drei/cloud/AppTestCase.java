package at.drei.cloud;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the real application: binds its services before each test and
 * closes its static database after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void bindServices() {
        AppDriver.bindServices();
    }

    @After
    public void closeDatabase() throws Exception {
        AppDriver.closeDatabase();
    }
}
