/*
 * Tests FormBuilder's XML round trip for POI forms using a bundled damage report resource. It
 * reads the form's title, id, fields and send-e-mail action, fills a field, writes the form to a
 * temporary file and parses it back. It also checks that an empty further recipient still passes
 * its fill check and that an unknown field type makes parsing return null instead of throwing.
 */
package com.beltavio.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * POI forms read and written, with their send-e-mail portal action.
 */
public class FormBuilderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Form read() {
		// The resource is resolved relative to this class's package, so damage-report.xml must sit
		// in the same package folder.
		return FormBuilder.parseFormXml(FormBuilderTest.class.getResourceAsStream("damage-report.xml"));
	}

	@Test
	public void formReadsWithItsFieldsAndEmailAction() {
		Form form = read();
		assertEquals("Report damage", form.getTitle());
		assertEquals("0d3e8f6a-2b4c-4d1e-9f7a-6c5b4a3d2e10", form.getInstanceIdString());
		List<Fields.Field> fields = form.getFields();
		assertEquals(2, fields.size());
		assertEquals(Fields.FieldTypes.TEXT_TYPE, fields.get(0).getType());
		assertEquals(Fields.FieldTypes.NUMBER_TYPE, fields.get(1).getType());

		PortalActions.SendEmail email = form.getSendEmailProperties();
		assertEquals("Damage report", email.getSubject());
		assertEquals("A visitor reported:", email.getContentIntro());
		assertEquals(2, email.toValues.size());
		assertEquals("facility@example.org", email.toValues.get(0).getUserValue());
		// Only the first recipient is fixed; the second one can be filled in by the user.
		assertTrue(email.toValues.get(0).isFixed());
		assertFalse(email.toValues.get(1).isFixed());
		assertEquals("reporter@example.org", email.replyTo.getUserValue());
		assertEquals(BaseDataTypes.ContentType.FORM_CONTENT, email.contentType);
	}

	@Test
	public void filledFormIsWrittenAndReadBack() throws Exception {
		Form form = read();
		Fields.TextType what = (Fields.TextType) form.getFields().get(0);
		// setUserValue returns true when the value is accepted for the field.
		assertTrue(what.setUserValue("window in room 12"));
		File written = FormBuilder.writeFormXmlToFile(form, new File(folder.getRoot(), "report.xml"));

		Form again = FormBuilder.parseFormXml(written);
		assertEquals("window in room 12", ((Fields.TextType) again.getFields().get(0)).getUserValue());
		// The creation time must survive the write and read unchanged, not be reset on parse.
		assertEquals(form.getCreated(), again.getCreated());
		assertEquals("facility@example.org", again.getSendEmailProperties().toValues.get(0).getUserValue());
	}

	@Test
	public void aFurtherRecipientLeftEmptyIsNoError() throws Exception {
		String xml = new String(FormBuilderTest.class.getResourceAsStream("damage-report.xml").readAllBytes(), "UTF-8");
		Form form = FormBuilder.parseFormXml(new java.io.ByteArrayInputStream(
				xml.replace("<to>desk@example.org</to>", "<to/>").getBytes("UTF-8")));
		assertTrue(form.getSendEmailProperties().toValues.get(1).allFillRequirementsMet());
	}

	@Test
	public void aFormWithAnUnknownFieldTypeIsNotRead() throws Exception {
		File broken = folder.newFile("broken.xml");
		java.nio.file.Files.write(broken.toPath(), "<form uniqueName=\"x\" version=\"1.0\"><fields><text type=\"colour\"/></fields></form>".getBytes("UTF-8"));
		// The unknown type makes the parse return null rather than throw.
		assertNull(FormBuilder.parseFormXml(broken));
	}
}
