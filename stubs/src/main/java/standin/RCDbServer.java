// Small working replacement for the RCDb server, which can't be had. It answers the client's
// request messages on /bdlive/service, keeps accounts, tokens and player ids in memory as clients
// create them, lists the updates of a catalog file and serves the content folder's files on
// /bdlive/content/. Arguments: [port] [catalog] [content folder].
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Action;
import unnamed.Message;
import unnamed.XmlProperties;

public class RCDbServer
{
  private static final Pattern SOURCE = Pattern.compile("rcdb\\.vfs\\.update\\.(\\d+)\\.(.*)(source|manifest|signature)");

  private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  private final HttpServer server;

  private final File catalog;

  private final File content;

  private final String contentUrl;

  private final Random random = new Random();

  private final HashSet issuedTokens = new HashSet();

  /**
   * Registered token to user id.
   */
  private final HashMap registeredTokens = new HashMap();

  /**
   * User id to the user's profile fields, the PIN among them as rcdb.user.pincode.
   */
  private final LinkedHashMap users = new LinkedHashMap();

  private final HashSet playerIds = new HashSet();

  private final ArrayList received = new ArrayList();

  private RCDbServer(int port, File catalog, File content) throws Exception
  {
    this.catalog = catalog;
    this.content = content;

    server = HttpServer.create(new InetSocketAddress(port), 0);

    contentUrl = "http://localhost:" + server.getAddress().getPort() + "/bdlive/content/";

    server.createContext("/bdlive/service", new HttpHandler()
    {
      public void handle(HttpExchange http)
      {
        serve(http);
      }
    });

    server.createContext("/bdlive/content/", new HttpHandler()
    {
      public void handle(HttpExchange http)
      {
        serveFile(http);
      }
    });

    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static RCDbServer start(int port, File catalog, File content) throws Exception
  {
    return new RCDbServer(port, catalog, content);
  }

  public void stop()
  {
    server.stop(0);
  }

  /**
   * The request messages received so far.
   */
  public synchronized ArrayList getReceived()
  {
    return new ArrayList(received);
  }

  private void serve(HttpExchange http)
  {
    int code = 200;
    String reply;

    try
    {
      String xml = null;
      String[] fields = new String(readAll(http.getRequestBody()), "UTF-8").split("&");

      for (int i = 0; i < fields.length; i++)
      {
        if (fields[i].startsWith("rcdbXML="))
        {
          xml = URLDecoder.decode(fields[i].substring("rcdbXML=".length()), "UTF-8");
        }
      }

      reply = answer(new Message(new StringReader(xml))).toXml();
    }
    catch (Exception e)
    {
      code = 400;
      reply = e.toString();
    }

    send(http, code, reply.getBytes());
  }

  private synchronized Message answer(Message request)
  {
    received.add(request);

    XmlProperties base = request.getProperties();

    XmlProperties top = new XmlProperties();
    top.setProperty("rcdb.return.code", "0");

    Message response = new Message(1, top);

    ArrayList actions = request.getActions();

    for (int i = 0; actions != null && i < actions.size(); i++)
    {
      Action action = (Action) actions.get(i);

      XmlProperties result = new XmlProperties();
      int code = perform(action.getName(), action.getProperties(), base, result);

      result.setProperty("rcdb.return.code", String.valueOf(code));

      Action reply = new Action(action.getName(), action.getVersion(), action.getId());
      reply.setProperties(result);
      response.addAction(reply);
    }

    return response;
  }

  private int perform(String name, XmlProperties in, XmlProperties base, XmlProperties out)
  {
    String token = in.getProperty("rcdb.reg.token");
    String userId = in.getProperty("rcdb.user.id");

    if ("Ping".equals(name))
    {
      out.setProperty("rcdb.time.utc", String.valueOf(System.currentTimeMillis()));
    }
    else if ("GetRegistrationToken".equals(name))
    {
      token = newId(16);
      issuedTokens.add(token);
      out.setProperty("rcdb.reg.token", token);
    }
    else if ("CreateUser".equals(name))
    {
      if (!issuedTokens.contains(token))
      {
        return fail(out, -3, "Registration token not found.");
      }

      if (registeredTokens.containsKey(token))
      {
        return fail(out, -1, "Registration token already registered.");
      }

      if (in.getProperty("rcdb.user.name") == null)
      {
        out.setProperty("rcdb.user.field..count", "1");
        out.setProperty("rcdb.user.field.0.name", "rcdb.user.name");

        return fail(out, -2, "Invalid or incomplete user profile.");
      }

      XmlProperties profile = new XmlProperties(in);
      profile.remove("rcdb.reg.token");

      userId = newId(11);
      users.put(userId, profile);
      registeredTokens.put(token, userId);

      putUser(out, userId);
    }
    else if ("IsTokenRegistered".equals(name))
    {
      if (!issuedTokens.contains(token))
      {
        return fail(out, -3, "Registration token not found.");
      }

      if (registeredTokens.containsKey(token))
      {
        putUser(out, (String) registeredTokens.get(token));
      }
    }
    else if ("GetUsers".equals(name))
    {
      int k = 0;

      for (Iterator ids = users.keySet().iterator(); ids.hasNext(); k++)
      {
        String id = (String) ids.next();
        XmlProperties profile = (XmlProperties) users.get(id);

        out.setProperty("rcdb.user." + k + ".id", id);
        out.setProperty("rcdb.user." + k + ".name", profile.getProperty("rcdb.user.name"));
        out.setProperty("rcdb.user." + k + ".pin", String.valueOf(profile.getProperty("rcdb.user.pincode") != null));
      }

      out.setProperty("rcdb.user.count", String.valueOf(k));
    }
    else if ("GetUserInfo".equals(name))
    {
      userId = base.getProperty("rcdb.user.current.id");

      if (!users.containsKey(userId))
      {
        return fail(out, -1, "Unknown user.");
      }

      out.putAll((XmlProperties) users.get(userId));
      out.remove("rcdb.user.pincode");

      putUser(out, userId);
    }
    else if ("ValidatePIN".equals(name))
    {
      XmlProperties profile = (XmlProperties) users.get(userId);

      if (profile == null)
      {
        return fail(out, -1, "Unknown user.");
      }

      String pin = in.getProperty("rcdb.user.pincode");
      String stored = profile.getProperty("rcdb.user.pincode");
      boolean valid = (pin == null) ? stored == null : pin.equals(stored);

      out.setProperty("rcdb.user.pin.valid", String.valueOf(valid));

      if (!valid)
      {
        return fail(out, -1, "Invalid PIN.");
      }

      String newPin = in.getProperty("rcdb.user.new.pincode");

      if (newPin != null)
      {
        profile.setProperty("rcdb.user.pincode", newPin);
      }
    }
    else if ("RemoveUser".equals(name))
    {
      if (users.remove(userId) == null)
      {
        return fail(out, -1, "Unknown user.");
      }

      registeredTokens.values().remove(userId);
    }
    else if ("GetPlayerId".equals(name))
    {
      String playerId = base.getProperty("rcdb.player.id");

      if (playerId != null && playerIds.contains(playerId))
      {
        return 202;
      }

      String newPlayerId = newId(11);
      playerIds.add(newPlayerId);
      out.setProperty("rcdb.player.id", newPlayerId);

      return (playerId == null) ? 201 : -203;
    }
    else if ("GetRelatedContent".equals(name))
    {
      try
      {
        listUpdates(out);
      }
      catch (Exception e)
      {
        return fail(out, -500, e.toString());
      }
    }
    else if ("PostActions".equals(name))
    {
      XmlProperties body = new XmlProperties(in);
      body.remove("rcdb.post.type");
      body.remove("rcdb.post.source");
      body.remove("rcdb.timestamp");

      System.out.println("RCDb post: " + in.getProperty("rcdb.post.type") + " from " + in.getProperty("rcdb.post.source") + " at " + in.getProperty("rcdb.timestamp") + " " + body);
    }
    else
    {
      return fail(out, -504, "Unknown service action.");
    }

    return 0;
  }

  /**
   * Copies the catalog into the reply: relative sources, manifests and signatures become URLs on
   * this server, and the sizes are taken from the content files.
   */
  private void listUpdates(XmlProperties out) throws Exception
  {
    InputStreamReader reader = new InputStreamReader(new FileInputStream(catalog), "UTF-8");

    XmlProperties list;

    try
    {
      list = new XmlProperties(reader);
    }
    finally
    {
      reader.close();
    }

    HashMap updateSizes = new HashMap();

    for (Enumeration keys = list.propertyNames(); keys.hasMoreElements();)
    {
      String key = (String) keys.nextElement();
      String value = list.getProperty(key);
      Matcher matcher = SOURCE.matcher(key);

      if (matcher.matches() && !value.startsWith("/") && value.indexOf("://") < 0)
      {
        long size = new File(content, value).length();

        out.setProperty(key, contentUrl + value);

        if ("source".equals(matcher.group(3)))
        {
          out.setProperty(key.substring(0, key.length() - "source".length()) + "size", String.valueOf(size));
        }

        Long total = (Long) updateSizes.get(matcher.group(1));
        updateSizes.put(matcher.group(1), Long.valueOf(size + (total == null ? 0 : total.longValue())));
      }
      else if (!out.containsKey(key))
      {
        out.setProperty(key, value);
      }
    }

    for (Iterator ids = updateSizes.keySet().iterator(); ids.hasNext();)
    {
      String index = (String) ids.next();

      out.setProperty("rcdb.vfs.update." + index + ".size", String.valueOf(updateSizes.get(index)));
    }

    out.setProperty("rcdb.vfs.update.available", String.valueOf(list.getInt("rcdb.vfs.update.count", 0) > 0));
  }

  private void serveFile(HttpExchange http)
  {
    File file = new File(content, http.getRequestURI().getPath().substring("/bdlive/content/".length()));

    try
    {
      if (file.isFile())
      {
        InputStream in = new FileInputStream(file);

        try
        {
          send(http, 200, readAll(in));
        }
        finally
        {
          in.close();
        }

        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    send(http, 404, new byte[0]);
  }

  private void putUser(XmlProperties out, String userId)
  {
    out.setProperty("rcdb.user.id", userId);
    out.setProperty("rcdb.user.name", ((XmlProperties) users.get(userId)).getProperty("rcdb.user.name"));
  }

  private static int fail(XmlProperties out, int code, String message)
  {
    out.setProperty("rcdb.error.message", message);

    return code;
  }

  private String newId(int length)
  {
    StringBuffer id = new StringBuffer();

    for (int i = 0; i < length; i++)
    {
      id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
    }

    return id.toString();
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;

    while ((count = in.read(buffer)) > 0)
    {
      bytes.write(buffer, 0, count);
    }

    return bytes.toByteArray();
  }

  private static void send(HttpExchange http, int code, byte[] body)
  {
    try
    {
      http.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);

      OutputStream out = http.getResponseBody();
      out.write(body);
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      http.close();
    }
  }

  public static void main(String[] args) throws Exception
  {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8480;
    File catalog = new File((args.length > 1) ? args[1] : "stubs/rcdb/catalog.xml");
    File content = new File((args.length > 2) ? args[2] : "stubs/rcdb/content");

    start(port, catalog, content);

    System.out.println("RCDb server on http://localhost:" + port + "/bdlive/service");
  }
}
