/*
 * Exercises MozzoBlueWrapper on its own, with a plain Application and no app start. Documents come
 * from the test server's protectedDocument or from MzWriter; they are written to temp files in the
 * cache folder and then opened. A protected document needs setPassword before buildIndex, and
 * failures show in errorNum. The enlist tests drive the static enlist methods through Enlisting,
 * which builds the service requests and answers each question from a queue.
 */
package com.melvarex.mozzo.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.melvarex.AppHost;
import com.melvarex.stubserver.MzWriter;
import com.melvarex.stubserver.StubServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * MozzoBlueWrapper as its callers use it: issue containers (protected or not), their extraction,
 * and the enlistment of a reader against the stand-in server's enlist services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlueWrapperTest {

	/**
	 * Robolectric's application; its cache folder holds the temp documents.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	/**
	 * Each call makes a new, uniquely named temp file, so documents never overwrite one another.
	 */
	private File write(byte[] data) throws IOException {
		File file = File.createTempFile("doc", ".mz", context.getCacheDir());
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void aProtectedDocumentOpensWithItsPasswordOnly() throws Exception {
		File file = write(AppHost.server().protectedDocument("FR001", "s3cret"));

		MozzoBlueWrapper right = new MozzoBlueWrapper(file);
		assertTrue(right.isProtected());
		right.setPassword("s3cret");
		// buildIndex succeeds once the right password has been set.
		assertTrue(right.buildIndex());
		// Opening through the issue class with the same password gives 4 pages, the first backed
		// by page_1.png.
		MozzoIssue issue = new MozzoIssue(file, "s3cret");
		assertEquals(4, issue.getPageCount());
		assertEquals("page_1.png", issue.getPage(0).image);

		MozzoBlueWrapper wrong = new MozzoBlueWrapper(file);
		wrong.setPassword("secret");
		assertFalse(wrong.buildIndex());
		// A wrong password leaves buildIndex false with the invalid-password code, while the issue
		// constructor throws IOException instead.
		assertEquals(MozzoBlueWrapper.BLUE_ERROR_INVALID_PASSWORD, wrong.errorNum);
		try {
			new MozzoIssue(file, "secret");
			// Reached only when the constructor did not throw.
			throw new AssertionError("opened with a wrong password");
		} catch (IOException expected) {
		}

		// 64 bytes, all zero except the first; the constructor alone sets the error, with no
		// buildIndex call.
		byte[] notAContainer = new byte[64];
		notAContainer[0] = 9;
		assertEquals(MozzoBlueWrapper.BLUE_ERROR_INVALID_FILE, new MozzoBlueWrapper(write(notAContainer)).errorNum);
	}

	@Test
	public void aTruncatedDocumentIsAnInvalidFile() throws Exception {
		byte[] document = AppHost.server().protectedDocument("FR001", "s3cret");
		// Keeps only the first 6 bytes, so the container is cut short.
		File file = write(Arrays.copyOf(document, 6));

		assertEquals(MozzoBlueWrapper.BLUE_ERROR_INVALID_FILE, new MozzoBlueWrapper(file).errorNum);
	}

	@Test
	public void extractWritesTheFilesInsideTheTargetFolderOnly() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		files.put("a.txt", "first".getBytes(StandardCharsets.UTF_8));
		files.put("b.bin", new byte[] { 1, 2, 3, 4, 5 });
		// An entry name pointing at the target's parent; extract must write it neither there nor
		// inside the target.
		files.put("../escaped.txt", "outside".getBytes(StandardCharsets.UTF_8));
		// One round unprotected, with a null password, and one protected.
		for (String password : Arrays.asList(null, "pw")) {
			MozzoBlueWrapper wrapper = new MozzoBlueWrapper(write(MzWriter.build(files, password)));
			wrapper.setPassword(password);
			assertTrue(wrapper.buildIndex());
			// The folder name includes the password, "extract-null" and then "extract-pw", so the
			// two rounds share no files.
			File parent = new File(context.getCacheDir(), "extract-" + password);
			File target = new File(parent, "doc");
			target.mkdirs();

			wrapper.extract(target.getPath());

			// File.list gives no order, hence the sort; only the two safe entries may be present.
			assertEquals(Arrays.asList("a.txt", "b.bin"), sorted(target.list()));
			assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "a.txt").toPath()));
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(new File(target, "b.bin").toPath()));
			assertFalse(new File(parent, "escaped.txt").exists());
		}
	}

	/**
	 * Copies the names into a new list and sorts it in natural order, leaving the array untouched.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}

	/**
	 * An example of the caller's side: the listener posts to the stand-in server's enlist services,
	 * the UI answers each question with the next of the user's entries.
	 */
	private static class Enlisting implements MozzoEnlistListener, MozzoEnlistUI {
		/**
		 * Answers are used in order; once the queue is empty, the next question is only recorded
		 * and the flow stops there.
		 */
		final LinkedList<String> entries = new LinkedList<String>();
		/**
		 * Each question is stored as "identifier? " or "code? " plus its message, which reads
		 * "null" when none is passed.
		 */
		final List<String> seen = new ArrayList<String>();
		/**
		 * Base of the enlist service addresses; a test can point it at another host.
		 */
		String host = "https://api.kiosk.example/";
		boolean enlisted;

		/**
		 * params alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException;
		 * the form is sent URL-encoded as UTF-8.
		 */
		private HttpPost post(String service, String... params) {
			HttpPost post = new HttpPost(host + service);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (int i = 0; i < params.length; i += 2) {
				form.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this branch is not expected to run.
				throw new AssertionError(e);
			}
			return post;
		}

		@Override
		public HttpPost getEnlistIdentifyService(String contentId, String identifier) {
			return post("enlistIdentify", "contentId", contentId, "identifier", identifier);
		}

		@Override
		public HttpPost getEnlistCodeService(String contentId, String code) {
			return post("enlistCode", "contentId", contentId, "code", code);
		}

		@Override
		public String getServerErrorMsg() {
			return "server error";
		}

		@Override
		public String getNetworkErrorMsg() {
			return "network error";
		}

		@Override
		public void postEnlist() {
			// Called once the server has accepted the enlistment.
			enlisted = true;
		}

		@Override
		public void askForEnlistmentIdentifier(Context context, String contentId, MozzoEnlistListener listener, String message) {
			seen.add("identifier? " + message);
			if (!entries.isEmpty()) {
				MozzoBlueWrapper.enlistVerifyIdentifier(context, entries.poll(), contentId, listener, this);
			}
		}

		@Override
		public void askForEnlistmentCode(Context context, String contentId, MozzoEnlistListener listener, String message) {
			seen.add("code? " + message);
			if (!entries.isEmpty()) {
				MozzoBlueWrapper.enlistVerifyCode(context, entries.poll(), contentId, listener, this);
			}
		}
	}

	@Test
	public void enlistAsksTheIdentifierThenTheCodeUntilTheServerAcceptsThem() {
		StubServer server = AppHost.server();
		Enlisting enlisting = new Enlisting();
		enlisting.entries.addAll(Arrays.asList("inconnu@example.com", "lecteur@example.com", "1234", "4321"));

		// With the mail flag the identifier comes first: the unknown mail is refused and the known
		// one accepted, then code 1234 is refused and 4321 accepted, which calls postEnlist.
		MozzoBlueWrapper.enlist(context, "ED004", MozzoBlueWrapper.ENLISTMENT_ASK_MAIL_CONTROL_FLAG, enlisting, enlisting);

		// The first question of each kind has no message; each repeat carries the server's refusal
		// text.
		assertEquals(Arrays.asList("identifier? null", "identifier? Inscription refusée.", "code? null", "code? Inscription refusée."), enlisting.seen);
		assertTrue(enlisting.enlisted);
		List<String> sent = new ArrayList<String>();
		for (StubServer.Request request : server.requests()) {
			sent.add(request.path + " " + request.params);
		}
		// Each request is recorded as its path and parameter map.
		assertTrue(sent.toString(), sent.contains("/enlistCode {contentId=ED004, code=4321}"));
	}

	@Test
	public void enlistReportsTheServersAndTheNetworksErrors() {
		AppHost.server();
		Enlisting enlisting = new Enlisting();
		enlisting.entries.add("4321");
		// The file host does not serve the enlist services, so posting the code there yields the
		// server error message.
		enlisting.host = "https://files.kiosk.example/";

		// without the mail flag the code is asked first
		MozzoBlueWrapper.enlist(context, "ED004", MozzoBlueWrapper.ENLISTMENT_CONTROL_FLAG, enlisting, enlisting);
		AppHost.server().stop();
		// With the server stopped, the identifier check cannot connect and reports the network
		// error.
		MozzoBlueWrapper.enlistVerifyIdentifier(context, "lecteur@example.com", "ED004", enlisting, enlisting);

		// After the server error the queue is empty, so the second code question gets no answer.
		assertEquals(Arrays.asList("code? null", "code? server error", "identifier? network error"), enlisting.seen);
		assertFalse(enlisting.enlisted);
	}
}
