/*
 * Wraps one AcroForm and exposes its fields, completeness check and FDF export and import. Each
 * call reads or writes that shared form directly, so results reflect its current state rather than
 * a cached copy.
 */
package xss.it.pdf.form;

import com.daldevo.it.pdf.AcroForm;
import com.daldevo.it.pdf.Chars;
import com.daldevo.it.pdf.FdfData;
import com.daldevo.it.pdf.FormField;
import com.daldevo.it.pdf.FormRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfException;

public final class PdfForm {
    private final AcroForm form;
    static {
        // Class initialization hands the private constructor to FormRegistry as the form factory,
        // since no other code can call it.
        FormRegistry.setFormFactory(PdfForm::new);
    }

    private PdfForm(AcroForm form) {
        this.form = form;
    }

    /**
     * @return field overviews.
     */
    public List<PdfFormField> fields() {
        int count = form.getFieldCount(Chars.EMPTY);
        List<PdfFormField> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            FormField field = form.getFieldAt(i, Chars.EMPTY);
            // Null fields are skipped, so the list can hold fewer entries than fieldCount()
            // reports.
            if (field != null) {
                result.add(PdfFormField.wrap(field));
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * @return field count.
     */
    public int fieldCount() {
        return form.getFieldCount(Chars.EMPTY);
    }


    public boolean isComplete() {
        return form.areRequiredFieldsFilled(null, true);
    }

    public byte[] exportData() {
        return form.exportFdf(Chars.EMPTY).toBytes();
    }
    /**
     * Imports field values from FDF data, such as the output of
     * {@code exportData()}.
     *
     * @param fdf the FDF file bytes.
     * @return the count the form reports for the import.
     */
    public int importData(byte[] fdf) {
        // Null input is rejected before parsing; bytes that parse to null raise PdfException
        // instead of reaching importFdf.
        if (fdf == null){
            throw new PdfArgumentException("fdf must not be null");
        }
        FdfData data = FdfData.parse(fdf);
        if (data == null){
            throw new PdfException("not a readable FDF file (no /Root)");
        }
        return form.importFdf(data);
    }
}
