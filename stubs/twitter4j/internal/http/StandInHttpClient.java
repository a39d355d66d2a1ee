package twitter4j.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Stand-in for Twitter's and TwitPic's servers, which cannot be reached here. twitter4j's
 * HttpClientFactory takes this class from the system property twitter4j.http.httpClient, which
 * the build sets, so every request is answered in-process and none leaves the machine.
 * It issues OAuth request tokens, gives an access token for a request token it issued, keeps a
 * TwitPic upload or a status that carries an access token it issued, and answers anything else
 * with Twitter's error for an unknown token.
 */
public class StandInHttpClient implements HttpClient {
	public static final List<byte[]> IMAGES = Collections.synchronizedList(new ArrayList<byte[]>());
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());

	private static final String SCREEN_NAME = "artvsimulator";
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Map<String, String> sRequestTokens = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> sAccessTokens = new ConcurrentHashMap<String, String>();
	private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis());
	/** TwitPic's ids are six base-36 digits, 36^5 ("100000") the first; with its host and space a link is 26 characters. */
	private static final AtomicLong sNextPicture = new AtomicLong(60466176L);

	private final HttpClientConfiguration mConf;

	public StandInHttpClient(HttpClientConfiguration conf) {
		mConf = conf;
	}

	public HttpResponse request(HttpRequest req) throws TwitterException {
		// A request is network use, which Android's thread policy refuses on the main thread as it does for a socket.
		dalvik.system.BlockGuard.getThreadPolicy().onNetwork();
		String url = req.getURL();
		String token = token(req.getAuthorization() == null ? null : req.getAuthorization().getAuthorizationHeader(req));
		try {
			if (url.endsWith("/oauth/request_token")) {
				return answer(200, newToken(sRequestTokens) + "&oauth_callback_confirmed=true");
			}
			if (url.endsWith("/oauth/access_token") && token != null && sRequestTokens.remove(token) != null) {
				return answer(200, newToken(sAccessTokens) + "&user_id=1&screen_name=" + SCREEN_NAME);
			}
			if (url.endsWith("/upload.json") && issued(sAccessTokens, token(req.getRequestHeaders().get("X-Verify-Credentials-Authorization")))) {
				IMAGES.add(read(parameter(req, "media").getFileBody()));
				String id = Long.toString(sNextPicture.getAndIncrement(), 36);
				return answer(200, new JSONObject().put("id", id).put("text", parameter(req, "message").getValue())
						.put("url", "http://twitpic.com/" + id).toString());
			}
			if (url.endsWith("/statuses/update.json") && issued(sAccessTokens, token)) {
				String text = parameter(req, "status").getValue();
				STATUSES.add(text);
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				String now = format.format(new Date());
				JSONObject user = new JSONObject().put("id", 1).put("name", SCREEN_NAME).put("screen_name", SCREEN_NAME).put("created_at", now);
				long id = sNextId.incrementAndGet();
				return answer(200, new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
						.put("created_at", now).put("source", "web").put("user", user).toString());
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		} catch (IOException e) {
			throw new TwitterException(e);
		}
		HttpResponse res = answer(401, "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
		throw new TwitterException(res.asString(), res);
	}

	public void shutdown() {
	}

	private static String token(String authorization) {
		if (authorization == null) {
			return null;
		}
		Matcher m = OAUTH_TOKEN.matcher(authorization);
		return m.find() ? m.group(1) : null;
	}

	private static boolean issued(Map<String, String> tokens, String token) {
		return token != null && tokens.containsKey(token);
	}

	private static String newToken(Map<String, String> tokens) {
		String token = UUID.randomUUID().toString().replace("-", "");
		String secret = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, secret);
		return "oauth_token=" + token + "&oauth_token_secret=" + secret;
	}

	private static HttpParameter parameter(HttpRequest req, String name) throws IOException {
		for (HttpParameter p : req.getParameters()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		throw new IOException("missing parameter " + name);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private HttpResponse answer(int statusCode, String body) {
		HttpResponse res = new HttpResponse(mConf) {
			public String getResponseHeader(String name) {
				return null;
			}

			public Map<String, List<String>> getResponseHeaderFields() {
				return Collections.emptyMap();
			}

			public void disconnect() {
			}
		};
		res.statusCode = statusCode;
		res.responseAsString = body;
		return res;
	}
}
