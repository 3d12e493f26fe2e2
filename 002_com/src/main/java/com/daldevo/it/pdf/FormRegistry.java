package com.daldevo.it.pdf;

import xss.it.pdf.form.PdfForm;
import xss.it.pdf.form.PdfFormWidget;

/** Factory seams through which form widgets and forms are created.
 *  The form side registers the implementations; when none is
 *  registered yet, the matching class is initialised through
 *  {@link ClassInitializer} first. */
public final class FormRegistry {

  /** Creates a widget for a button at the given bounds. */
  public interface WidgetFactory {
    PdfFormWidget create(ButtonWidget button, float x, float y, float width, float height);
  }

  /** Creates a {@link PdfForm} for an {@link AcroForm}. */
  public interface FormFactory {
    PdfForm create(AcroForm form);
  }

  private static WidgetFactory widgetFactory;
  private static FormFactory  formFactory;

  public static void setWidgetFactory(WidgetFactory factory) {
    widgetFactory = factory;
  }

  public static void setFormFactory(FormFactory factory) {
    formFactory = factory;
  }

  public static PdfFormWidget createWidget(
      ButtonWidget button, float x, float y, float width, float height) {
    // Initialising the widget class is expected to register the factory; the next line relies on
    // that registration having happened.
    if (widgetFactory == null) ClassInitializer.initializeClass(PdfFormWidget.class);
    return widgetFactory.create(button, x, y, width, height);
  }

  public static PdfForm createForm(AcroForm form) {
    // Same pattern as for widgets: initialising the form class is expected to register the form
    // factory first.
    if (formFactory == null) ClassInitializer.initializeClass(PdfForm.class);
    return formFactory.create(form);
  }

  /** Returns the {@link AcroForm} the catalog should hand out.
   *
   *  <p>Preference order:
   *  <ol>
   *    <li>If a {@link FormManager} is registered for {@code doc}
   *        and no script is running, return the AcroForm of its
   *        form state.</li>
   *    <li>Otherwise create a new {@link AcroForm} for {@code doc}
   *        and attach it through {@link #attachForm}.</li>
   *  </ol>
   */
  public static AcroForm acquireForm(CoreDocument doc) {
    FormManager mgr = PdfScripting.getSession(doc);
    // While a script is running, a new AcroForm is created even if the document has a session.
    if (mgr == null || PdfScripting.isRunningScript()) {
      return attachForm(new AcroForm(doc));
    }
    return mgr.getFormState().getForm();
  }

  /** Resets the form state of a new {@link FormManager} for the
   *  form's document to {@code form} and returns {@code form}. */
  public static AcroForm attachForm(AcroForm form) {
    // A new manager is made on every call; resetting its state to form makes form the one it
    // holds.
    FormManager mgr = new FormManager(form.getDocument());
    mgr.resetFormState(form);
    return form;
  }
}
