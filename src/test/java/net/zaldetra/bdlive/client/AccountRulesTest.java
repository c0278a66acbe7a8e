/*
 * Checks the error codes the client returns when the test server refuses an account request. Each
 * test starts the server first and then the player with user info enabled.
 */
package net.zaldetra.bdlive.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Properties;

import org.junit.Test;

/**
 * The client's answers to the server's account error codes.
 */
public class AccountRulesTest extends XletHarness
{
  @Test
  public void createUserErrorCodes() throws Exception
  {
    startServer();
    startPlayerIn(4, "-enable.userinfo");
    String token = exchange.getRegistrationToken();

    Properties profile = new Properties();
    profile.setProperty("rcdb.user.city", "Paris");
    // A profile holding only a city has no name, so creation fails with 98; the test expects the
    // profile to keep a single entry, with the name reading back empty.
    assertEquals(98, exchange.createUser(token, profile));
    assertEquals(98, exchange.getLastErrorCode());
    assertEquals(1, profile.size());
    assertEquals("", profile.getProperty("rcdb.user.name"));

    profile.setProperty("rcdb.user.name", "Bob");
    assertEquals(96, exchange.createUser("never-issued", profile));
    assertEquals(0, exchange.createUser(token, profile));
    assertEquals(97, exchange.createUser(token, profile));
    assertEquals(97, exchange.getLastErrorCode());
  }

  @Test
  public void wrongPinRaises113AndLeavesUserNotValidated() throws Exception
  {
    startServer();
    startPlayerIn(4, "-enable.userinfo");
    Properties profile = new Properties();
    profile.setProperty("rcdb.user.name", "Carol");
    profile.setProperty("rcdb.user.pincode", "1111");
    exchange.createUser(exchange.getRegistrationToken(), profile);
    String carol = profile.getProperty("rcdb.user.id");
    // The first user is made current beforehand, so the test can check that a wrong PIN keeps that
    // user current and not validated.
    exchange.selectUser("C50ZSCC502W", null);

    assertFalse(exchange.selectUser(carol, "2222"));
    assertEquals(113, exchange.getLastErrorCode());
    assertEquals("NO", exchange.getProperty("rcdb.user.current.validated"));
    assertEquals("C50ZSCC502W", exchange.getProperty("rcdb.user.current.id"));

    // A wrong old PIN makes changePIN fail with the same 113.
    assertFalse(exchange.changePIN(carol, "2222", "3333"));
    assertEquals(113, exchange.getLastErrorCode());
  }
}
