/*
 * Drives a live browser session through a sign-in flow: it finds an account-choice element or
 * username input, types the username, password and a one-time code, then polls the page until a
 * completion message, a failure message, a close() call or a timeout. automateLogin is the entry
 * point and calls waitForUserInput, then waitForInputField for each later step, and finally
 * waitForAuthResult, each polling every WAIT_DELAY ms. Elements are found either by XPath strings
 * built once into static fields or by scanning input attributes for keyword substrings.
 * checkForCompletion is shared by the TOTP wait and the final wait, and turns visible failure text
 * into an OAuthBrowserException. close counts down the latch that waitForAuthResult blocks on, so
 * closing ends that wait early.
 */
package org.nordador.orqa.automation.web.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.SetTextMethod;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.web.WebElementRef;
import org.nordador.orqa.automation.web.WebSession;
import org.nordador.orqa.automation.web.driver.IWebDriver;
import org.nordador.orqa.automation.web.enums.ClickMethod;
import org.nordador.orqa.automation.web.enums.WebAutomatableKey;
import org.nordador.orqa.automation.web.exceptions.ExceptionUtils;
import org.nordador.orqa.automation.web.exceptions.SeleniumException;
import org.nordador.orqa.automation.web.executors.ClickExecutor;
import org.nordador.orqa.automation.web.executors.SetValueExecutor;
import org.nordador.orqa.core.ListUtils;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.core.StringUtils;
import org.nordador.orqa.core.execution.results.ExceptionMessages;
import org.nordador.orqa.oauth.browser.IOAuthBrowser;
import org.nordador.orqa.password.manager.GetTOTP;

public class OAuthBrowser implements IOAuthBrowser {
	
	private static final Logger LOG = Logger.getLogger(OAuthBrowser.class);

	/**
	 * These keys name entries in the maps returned by getInputFields and waitForUserInput; only
	 * waitForUserInput ever puts USERNAME_BUTTON_KEY.
	 */
	private static final String USERNAME_BUTTON_KEY = "username button";
	private static final String USERNAME_FIELD_KEY = "username field";
	private static final String PASSWORD_FIELD_KEY = "password field";
	private static final String TOTP_FIELD_KEY = "TOTP Field";
	/**
	 * Timeout in ms for each step after the first, restarted per step; WAIT_DELAY is the poll
	 * interval in ms.
	 */
	private static final long MAX_REMOTE_ACTION_WAIT = 30000;
	private static final long WAIT_DELAY = 200;
	
	private static final List<String> BUTTON_CONTROL_TYPES = Arrays.asList(
			"button", "div", "span", "a"
			);
	private static final List<String> AUTHORISE_KEYWORDS = Arrays.asList(
			"allow", "authorise", "authorize", "approve", "ok", "o.k.", "yes", "confirm"
			);
	private static final String AUTHORISE_BUTTON_PATH = buildElementLocatorPath(BUTTON_CONTROL_TYPES, AUTHORISE_KEYWORDS, true);
	private static final List<String> TYPE_ATTRIBUTES = Arrays.asList(
			"type", "name", "class", "aria-label"
			);
	/**
	 * Keywords matched, as whole values first and then as case-insensitive substrings, against an
	 * input's type, name, class or aria-label values, so type="tel" marks a one-time-code input and
	 * name="userEmail" marks a username input.
	 */
	private static final Map<String, List<String>> FIELD_VALUES = new MapUtils.MapBuilder<String, List<String>>()
			.p(USERNAME_FIELD_KEY, Arrays.asList(
					"email", "user", "username")
					)
			.p(PASSWORD_FIELD_KEY, Arrays.asList(
					"password", "passphrase", "pw")
					)
			.p(TOTP_FIELD_KEY, Arrays.asList(
					"otc", "otp", "one-time", "code", "pin", "tel")
					)
			.build();
	protected static final List<String> COMPLETION_KEYWORDS = Arrays.asList(
			"received", "complete", "close browser", "close this window"
			);
	protected static final List<String> UNAUTHORISED_KEYWORDS = Arrays.asList(
			"failed", "wrong", "incorrect", "invalid", "unauth", "not auth", "try again"
			);
	protected static final List<String> STATUS_CHECK_KEYWORDS = new ListUtils.ListBuilder<String>()
			.all(COMPLETION_KEYWORDS)
			.all(UNAUTHORISED_KEYWORDS)
			.build();
	protected static final String STATUS_CHECK_PATH = buildElementLocatorPath(
			null,
			STATUS_CHECK_KEYWORDS,
			false
			);

	private static final List<String> DISMISS_NAG_KEYWORDS = Arrays.asList(
			"later", "not now", "skip", "no thanks"
			);
	
	private static final String DISMISS_NAG_BUTTON_PATH = buildElementLocatorPath(BUTTON_CONTROL_TYPES, DISMISS_NAG_KEYWORDS, true);

	private final WebSession session;
	/**
	 * Count 1 while open; close() drops it to 0, which both marks the browser closed and releases
	 * waitForAuthResult.
	 */
	private final CountDownLatch closedLatch = new CountDownLatch(1);
	
	public OAuthBrowser(WebSession session) {
		this.session = session;
	}

	public void automateLogin(String username, String password, String secretId) throws Exception {
		IWebDriver driver = session.getDriver();
		
		// Only this first step uses a 5 s limit, and it throws an OAuthBrowserException if neither
		// a username input nor an element showing the username appears.
		Map<String, WebElementRef> inputFields = waitForUserInput(session, username, 5000l);
		WebElementRef passwordField = inputFields.get(PASSWORD_FIELD_KEY);

		// An element whose text equals the username (an account picker) is clicked instead of
		// typing into an input.
		if (inputFields.containsKey(USERNAME_BUTTON_KEY)) {
			ClickExecutor.click(
					inputFields.get(USERNAME_BUTTON_KEY),
					AutomatableClick.LEFT, 
					false,
					false,
					false,
					ClickMethod.AUTOMATIC
					);
		} else {
			// Without a button entry, waitForUserInput returned only because a visible username
			// input was found, so this reference is non-null.
			WebElementRef usernameField = inputFields.get(USERNAME_FIELD_KEY);
			SetValueExecutor.setValue(
					usernameField,
					username,
					SetTextMethod.DIRECT,
					0,
					true,
					SetTextPostAction.DO_NOTHING,
					session
					);
			//Unless the password field is already shown on the same page, press enter to continue
			if (passwordField == null || !passwordField.isVisible()) {
				driver.sendKey(usernameField.getWebElement(), WebAutomatableKey.ENTER, false, false, false, true);
			}
		}
		// Looked up again so the value comes from the page shown after the username step; this
		// wait does not check for failure text.
		passwordField = waitForInputField(PASSWORD_FIELD_KEY, MAX_REMOTE_ACTION_WAIT, false).get(PASSWORD_FIELD_KEY);
		SetValueExecutor.setValue(
				passwordField,
				password, 
				SetTextMethod.DIRECT, 
				0, 
				true, 
				SetTextPostAction.PRESS_ENTER,
				session
				);
		// Passing true makes each poll run checkForCompletion, so a rejected password shows as an
		// authorisation failure instead of a 30 s timeout on the missing code field.
		WebElementRef totpField = waitForInputField(TOTP_FIELD_KEY, MAX_REMOTE_ACTION_WAIT, true).get(TOTP_FIELD_KEY);
		String totp = GetTOTP.getTotpFromStoredSecret(secretId, null, null, null, false);

		SetValueExecutor.setValue(
				totpField,
				totp, 
				SetTextMethod.DIRECT, 
				0, 
				true, 
				SetTextPostAction.PRESS_ENTER,
				session
				);
		// Returns without error when 30 s pass with no completion text, as well as on success or
		// close.
		waitForAuthResult(MAX_REMOTE_ACTION_WAIT);
	}
	
	public boolean isAlive() {
		return session.isAlive();
	}
	
	/**
	 * Synchronized and latch-guarded so only the first call closes the session; later calls return
	 * at once.
	 */
	public synchronized void close() {
		if (closedLatch.getCount() == 0) {
			return;
		} else {
			closedLatch.countDown();
		}
		session.close();
	}
	
	/**
	 * XPath 1.0 string literals have no escape character, so the quote style is chosen from the
	 * content: O'Brien becomes "O'Brien", and a'b"c becomes concat('a', "'", 'b"c').
	 */
	private static String quoteForXpath(String value) {
		if (!value.contains("'")) { //Value has no single quotes
			return "'" + value + "'";
		} else if (!value.contains("\"")) {
			return "\"" + value + "\"";
		} else {
			return "concat('" + value.replace("'", "', \"'\", '")+ "')";
		}
	}

	/**
	 * The tag clause is * for null or empty, the bare name for one tag, or a self:: union for
	 * several. Text is lowered with translate, which covers only A–Z, and compared to each lowered
	 * keyword with = or contains(). With no keywords no predicate is added.
	 */
	private static String buildElementLocatorPath(List<String> tagNames, List<String> valueAlternatives, boolean exact) {
		StringBuilder result = new StringBuilder("//");
		if (tagNames == null || tagNames.size() == 0) {
			result.append("*");
		} else if (tagNames.size() == 1) {
			result.append(tagNames.get(0));
		} else if (tagNames.size() > 1) {
			result.append("*[");
			for (int i = 0; i < tagNames.size(); i++) {
				if (i > 0) {
					result.append(" or ");
				}
				result.append("self::" + tagNames.get(i));
			}
			result.append("]");
		}

		StringBuilder alternativesClause = new StringBuilder();
		if (valueAlternatives != null) {
			for (String alternative : valueAlternatives) {
				if (!alternativesClause.isEmpty()) {
					alternativesClause.append(" or ");
				}
				String textToLower = "translate(text(), 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')";
				String valueToLower = quoteForXpath(alternative.toLowerCase());
				if (exact) {
					alternativesClause.append(textToLower).append("=").append(valueToLower);
				} else {
					alternativesClause
							.append("contains(")
							.append(textToLower)
							.append(", ")
							.append(valueToLower)
							.append(")");
				}
			}
		}
		if (!alternativesClause.isEmpty()) {
			result.append("[").append(alternativesClause).append("]");
		}
		return result.toString();
	}

	/**
	 * Failure keywords are tested before completion keywords, so text such as "Sign-in failed,
	 * close this window" throws rather than counting as complete; invisible or textless elements
	 * are skipped.
	 */
	private boolean checkForCompletion() throws Exception {
		try {
			List<WebElementRef> statusElements = WebElementRef.getRootElement(session).getTargets(STATUS_CHECK_PATH, 0);
			statusLoop: for (WebElementRef statusElement : statusElements) {
				statusElement.switchDriverToParentFrame();
				if (!statusElement.isVisible()) {
					continue statusLoop;
				}
				String value = statusElement.getWebElement().getText();
				if (value == null) {
					continue statusLoop;
				}
				for (String unauthorisedKeyword : UNAUTHORISED_KEYWORDS) {
					if (value.toLowerCase().contains(unauthorisedKeyword.toLowerCase())) {
						throw new OAuthBrowserException(
								"Authorisation failure: " + value, 
								null,
								true
								);
					}
				}
				for (String completionKeyword : COMPLETION_KEYWORDS) {
					if (value.toLowerCase().contains(completionKeyword.toLowerCase())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Stale or vanished elements are logged and the poll carries on with false, unless the
			// session has ended, which can never lead to success and so throws.
			ExceptionUtils.catchOnly(e, SeleniumException.StaleElementReferenceException.class, SeleniumException.NoSuchElementException.class);
			//The catch is only here in case we need to know why it happened - we still need the wait loop to keep looking for elements
			LOG.error(e.getLocalizedMessage(), e);
			//If there isn't a session any more, then authorisation can't succeed
			if (!session.isAlive()) {
				throw new OAuthBrowserException("Browser session ended before authentication could complete", e, true);
			}
		}
		return false;
	}

	/**
	 * Each pass blocks on the latch for up to WAIT_DELAY, which also paces the loop. The authorise
	 * and dismiss buttons are each clicked at most once, and each click restarts the deadline.
	 * Failure text throws from checkForCompletion.
	 */
	private void waitForAuthResult(long wait) throws Exception {
		boolean authButtonClicked = false;
		boolean dismissNagClicked = false;
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() < start + wait) {
			if (closedLatch != null && closedLatch.await(WAIT_DELAY, TimeUnit.MILLISECONDS)) {
				break;
			}

			if (!authButtonClicked) {
				if (clickButtonIfPresent(session, AUTHORISE_BUTTON_PATH)) {
					authButtonClicked = true;
					//If the authorize button was clicked, reset the timer so it gets a whole "wait" period to finish authorising
					start = System.currentTimeMillis();
				}
			}
			if (!dismissNagClicked) {
				if (clickButtonIfPresent(session, DISMISS_NAG_BUTTON_PATH)) {
					dismissNagClicked = true;
					//If the dismiss button was clicked, reset the timer so it gets a whole "wait" period to finish authorising
					start = System.currentTimeMillis();
				}
			}
			if (checkForCompletion()) {
				break;
			}
		}
	}

	/**
	 * Returns true only when a visible match was clicked; a missing or hidden button leaves the
	 * page untouched.
	 */
	private static boolean clickButtonIfPresent(WebSession session, String buttonPath) throws Exception {
		WebElementRef button = getButton(session, buttonPath);
		if (button != null && button.isVisible()) {
			ClickExecutor.click(
					button, 
					AutomatableClick.LEFT, 
					false, 
					false, 
					false, 
					ClickMethod.AUTOMATIC
					);	
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the input map once a visible username input exists, or once a visible element with
	 * the username as its text has been stored under USERNAME_BUTTON_KEY.
	 */
	private static Map<String, WebElementRef> waitForUserInput(WebSession session, String username, Long wait) throws Exception {
		WebElementRef searchRoot = WebElementRef.getRootElement(session);
		// The text must equal the username exactly, including case; quoteForXpath keeps quotes in
		// the username from breaking the path.
		final String usernameElementPath = "//*[text()=%USER%]".replace("%USER%", quoteForXpath(username));
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() < start + wait) {
			Map<String, WebElementRef> result = getInputFields(session);
			WebElementRef element = result.get(USERNAME_FIELD_KEY);
			if (element != null && element.isVisible()) {
				return result;
			}
			try {
				List<WebElementRef> usernameButtons = searchRoot.getTargets(usernameElementPath, 0);
				for (WebElementRef usernameButton : usernameButtons) {
					if (usernameButton.isVisible()) {
						boolean hasEmailTag = hasEmailTag(usernameButton);

						// If a username input exists but is hidden, only an email-tagged match is
						// stored; otherwise the first visible match is stored and is replaced by
						// an email-tagged one found later.
						if ((element == null && !result.containsKey(USERNAME_BUTTON_KEY)) || hasEmailTag) {
							//Check for email attributes, prioritise the element with an email attribute (more direct)
							result.put(USERNAME_BUTTON_KEY, usernameButton);
						}
						if (hasEmailTag) {
							break;
						}					
					}
				}
			} catch (Exception e) {
				ExceptionUtils.catchOnly(e, SeleniumException.NoSuchElementException.class, SeleniumException.StaleElementReferenceException.class);
			}
			if (result.get(USERNAME_BUTTON_KEY) != null) {
				return result;
			}
			Thread.sleep(WAIT_DELAY);
		}
		throw new OAuthBrowserException("Couldn't locate user selection element or input field", null, true);
	}

	/**
	 * True when any attribute name or value contains "email" in any case, e.g. type="email" or
	 * data-email-id.
	 */
	private static boolean hasEmailTag(WebElementRef element) {
		//Check for email attributes, prioritise the element with an email attribute (more direct)
		Map<String,String> attributes = element.getAttributes();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			for (String s : new String[] {attribute.getKey(), attribute.getValue()}) {
				if (s == null) {
					continue;
				}
				if (s.toLowerCase().contains("email")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A real <button> element is preferred over a div, span or a that matched the same text;
	 * otherwise the first match in document order is used.
	 */
	private static WebElementRef getButton(WebSession session, String buttonPath) throws Exception {
		try {
			List<WebElementRef> candidates = WebElementRef.getRootElement(session).getTargets(buttonPath, 0);
			for (WebElementRef candidate : candidates) {
				if (candidate.getTagName().equalsIgnoreCase("button")) {
					return candidate;
				}
			}
			return candidates.get(0);
		} catch (Exception e) { 
			ExceptionUtils.catchOnly(e, SeleniumException.StaleElementReferenceException.class, SeleniumException.NoSuchElementException.class);
		}
		return null;
	}

	/**
	 * Returns the whole map from getInputFields; callers take only the entry for inputField. Only
	 * stale-element errors are swallowed here.
	 */
	private Map<String, WebElementRef> waitForInputField(String inputField, Long wait, boolean checkForAuthFailure) throws Exception {

		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() < start + wait) {
			if (checkForAuthFailure) {
				checkForCompletion();
			}
			try {
				Map<String, WebElementRef> result = getInputFields(session);
				WebElementRef element = result.get(inputField);
				if (element != null && element.isVisible()) {
					return result;
				}
			} catch (Exception e) {
				ExceptionUtils.catchOnly(e, SeleniumException.StaleElementReferenceException.class);
			}
			Thread.sleep(WAIT_DELAY);
		}
		throw new OAuthBrowserException(
				String.format(
						"Couldn't locate '%s'", 
						inputField
						),
				null,
				true
				);
	}

	/**
	 * Inputs are tested against the username, password and TOTP keywords in that order, in a pass
	 * for whole values and then one for substrings, and in each pass the first input in document
	 * order to match a field keeps it. For example, inputs type="email",
	 * type="password" and name="otc" type="tel" fill the three entries in turn. Matched inputs are
	 * removed from candidates, so the second pass sees only unmatched ones. On a stale or missing
	 * element, the fields found so far are returned.
	 */
	private static Map<String, WebElementRef> getInputFields(WebSession session) throws Exception {
		Map<String, WebElementRef> result = new HashMap<String, WebElementRef>();

		WebElementRef searchRoot = WebElementRef.getRootElement(session);
		try {
			List<WebElementRef> candidates = searchRoot.getTargets("//input", 0);
			Map<WebElementRef, Map<String, String>> elementAttributes = new HashMap<WebElementRef, Map<String, String>>();

			for (WebElementRef inputElement : candidates) {
				// Keyed case-insensitively so "Type" and "type" look up the same attribute.
				TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				attributes.putAll(inputElement.getAttributes());
				elementAttributes.put(inputElement, attributes);
			}

			for (Boolean exactMatch : new Boolean[] {true, false}) {
				for (WebElementRef inputElement : new ArrayList<WebElementRef>(candidates)) {
					Map<String, String> attributes = elementAttributes.get(inputElement);
					for (String field : new String[] { USERNAME_FIELD_KEY, PASSWORD_FIELD_KEY, TOTP_FIELD_KEY }) {
						if (result.get(field) != null) {
							continue;
						}
						if (attributesContainsValue(attributes, exactMatch, TYPE_ATTRIBUTES, FIELD_VALUES.get(field))) {
							candidates.remove(inputElement);
							result.put(field,inputElement);
							continue;
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			ExceptionUtils.catchOnly(e, SeleniumException.NoSuchElementException.class, SeleniumException.StaleElementReferenceException.class);
		}
		return result;
	}

	/**
	 * Case-insensitive test: true if any listed attribute with a non-empty value equals any
	 * alternative or, without exactMatch, contains one, e.g. class="form-control user-input"
	 * contains "user".
	 */
	private static boolean attributesContainsValue(Map<String, String> attributes, boolean exactMatch, List<String> attributeNames, List<String> valueAlternatives) {
		TreeMap<String, String> caseInsensitiveMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		caseInsensitiveMap.putAll(attributes);
		attributeLoop: for (String attributeName : attributeNames) {
			String value = caseInsensitiveMap.get(attributeName);
			if (StringUtils.isEmptyOrNull(value)) {
				continue attributeLoop;
			}
			for (String alternative : valueAlternatives) {
				if (exactMatch ? value.equalsIgnoreCase(alternative) : value.toLowerCase().contains(alternative.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Unchecked, so it passes through callers without throws clauses; the automatic flag only
     * selects the message prefix.
     */
    public static class OAuthBrowserException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		private static final String MESSAGE_PREFIX = "Error performing OAuth: ";
		private static final String AUTOMATIC_MESSAGE_PREFIX = "Error performing automatic OAuth: ";


		public OAuthBrowserException(String message, Throwable cause, boolean automatic) {
			super(getMessage(message, cause, automatic), cause);
		}

		/**
		 * A cause's message replaces the given one, e.g. (null, cause, true) gives the automatic
		 * prefix plus the cause's message, while ("Couldn't locate 'x'", null, false) gives "Error
		 * performing OAuth: Couldn't locate 'x'".
		 */
		private static String getMessage(String message, Throwable cause, boolean automatic) {
			String prefix = automatic ? AUTOMATIC_MESSAGE_PREFIX : MESSAGE_PREFIX; 
			String causeMessage = StringUtils.blankIfEmpty(
					cause != null ? ExceptionMessages.getExceptionMessage(cause) : message);
			return prefix + causeMessage;
		}
    }
}
