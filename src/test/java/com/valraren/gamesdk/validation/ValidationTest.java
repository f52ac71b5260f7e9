package com.valraren.gamesdk.validation;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.validation.confirm.ConfirmValidator;
import com.valraren.gamesdk.validation.rule.EmailValidationRule;
import com.valraren.gamesdk.validation.rule.EmptyRule;
import com.valraren.gamesdk.validation.rule.IdPassportRule;
import com.valraren.gamesdk.validation.rule.PhoneRule;
import com.valraren.gamesdk.validation.rule.RegexpRule;
import com.valraren.gamesdk.validation.rule.SimplePasswordRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TextView field(String text) {
        EditText view = new EditText(context);
        view.setText(text);
        return view;
    }

    @Test
    public void fixedValueRules() {
        EmptyRule empty = new EmptyRule(context);
        assertFalse(empty.validate(null));
        assertFalse(empty.validate(""));
        // Only null and "" count as empty: whitespace is not trimmed.
        assertTrue(empty.validate(" "));

        SimplePasswordRule simple = new SimplePasswordRule(context);
        assertFalse(simple.validate("123456"));
        // Only the exact weak value is refused; a leading space or null passes.
        assertTrue(simple.validate(" 123456"));
        assertTrue(simple.validate(null));

        IdPassportRule id = new IdPassportRule(context);
        for (String weak : new String[]{"123456789", "1234567890", "0123456789", "12345678", "1234567"}) {
            assertFalse(weak, id.validate(weak));
        }
        // A run broken by one digit passes, and so does empty text.
        assertTrue(id.validate("123456788"));
        assertTrue(id.validate(""));
    }

    @Test
    public void phoneRule() throws Exception {
        PhoneRule phone = new PhoneRule(context);
        assertTrue(phone.validate("0912345678"));
        // Spaces, a leading +, parentheses and dashes are allowed.
        assertTrue(phone.validate("+84 912 345 678"));
        assertTrue(phone.validate("(04) 3826-1234"));
        assertFalse(phone.validate("12"));
        assertFalse(phone.validate("09a1"));
        // Letters, too few digits and a leading space are refused.
        assertFalse(phone.validate("+84"));
        assertFalse(phone.validate(" 0912"));
    }

    @Test
    public void regexpRuleNeedsPatternAndMatchesWholeText() throws Exception {
        RegexpRule rule = new RegexpRule(context, R.string.validator_string_length);
        try {
            // Without a pattern, validate throws rather than answering false.
            rule.validate("abcdef");
            fail();
        } catch (ValidationException e) {
            assertEquals("You can set Regexp Pattern first", e.getMessage());
        }
        rule.setPattern("^.{6,16}$");
        assertFalse(rule.validate("abcde"));
        assertTrue(rule.validate("abcdef"));
        assertFalse(rule.validate("abcdefghijklmnopq"));
        // The dot does not match a newline, so multi-line text fails.
        assertFalse(rule.validate("abc\ndef"));

        rule.setPattern("^[A-Za-z0-9._]{4,30}$");
        assertTrue(rule.validate("a.b_"));
        assertFalse(rule.validate("abc"));
        assertFalse(rule.validate("user-name"));

        // Inside the brackets * and ? are literal and [A-Z] is a nested union, so this is one set
        // of digits, capitals, * and ? taken 7 to 13 times: "A123456" has 7, "123456" only 6, and
        // lowercase is outside the set.
        rule.setPattern("^[\\d*[A-Z]?\\d*]{7,13}$");
        assertTrue(rule.validate("A123456"));
        assertFalse(rule.validate("123456"));
        assertFalse(rule.validate("a123456"));
    }

    @Test
    public void emailRule() {
        EmailValidationRule email = new EmailValidationRule(context, R.string.validator_email);
        assertTrue(email.validate("a@b.co"));
        // Upper-case domain endings are refused.
        assertFalse(email.validate("a@b.COM"));
        assertFalse(email.validate("a@b"));
        assertFalse(email.validate("@b.com"));
        assertFalse(email.validate(""));
        assertFalse(email.validate(null));
    }

    @Test
    public void textViewValidatorStopsAtFirstFailingRule() {
        TextView view = field("");
        TextViewValidator validator = new TextViewValidator(view);
        // No rules means valid.
        assertTrue(validator.isValid());

        validator.addRule(new EmptyRule(context));
        validator.addRule(new RegexpRule(context, R.string.validator_string_length));
        assertFalse(validator.isValid());
        assertEquals(context.getString(R.string.validator_empty), view.getError().toString());

        view.setText("abc");
        assertFalse(validator.isValid());
        // With text present EmptyRule passes, and the message of the pattern-less RegexpRule's
        // exception becomes the error.
        assertEquals("You can set Regexp Pattern first", view.getError().toString());

        TextViewValidator passing = new TextViewValidator(view);
        passing.addRule(new EmptyRule(context));
        assertTrue(passing.isValid());
        // A passing validator clears the error left by another one.
        assertNull(view.getError());
    }

    @Test
    public void groupRunsEveryValidatorAndClearsErrors() {
        ValidatorGroup group = new ValidatorGroup();
        // An empty group is valid.
        assertTrue(group.isValid());

        TextView first = field("");
        TextView second = field("");
        TextViewValidator firstValidator = new TextViewValidator(first);
        firstValidator.addRule(new EmptyRule(context));
        TextViewValidator secondValidator = new TextViewValidator(second);
        secondValidator.addRule(new EmptyRule(context));
        group.addValidator(firstValidator);
        group.addValidator(secondValidator);

        // Every validator runs, so both fields get an error, not just the first.
        assertFalse(group.isValid());
        assertEquals(context.getString(R.string.validator_empty), first.getError().toString());
        assertEquals(context.getString(R.string.validator_empty), second.getError().toString());

        group.addValidator(new ConfirmValidator(first, second));
        // clearErrors also copes with a ConfirmValidator in the group.
        group.clearErrors();
        assertNull(first.getError());
        assertNull(second.getError());
    }

    @Test
    public void confirmValidatorMarksSecondField() {
        TextView first = field("");
        TextView second = field("");
        ConfirmValidator validator = new ConfirmValidator(first, second);
        assertFalse(validator.isValid());
        assertEquals(context.getString(R.string.validator_confirm), second.getError().toString());
        // Only the second field is marked; two empty fields do not confirm.
        assertNull(first.getError());

        first.setText("Secret1");
        second.setText("secret1");
        // Matching is case-sensitive.
        assertFalse(validator.isValid());

        second.setText("Secret1");
        assertTrue(validator.isValid());
        assertNull(second.getError());
    }
}
