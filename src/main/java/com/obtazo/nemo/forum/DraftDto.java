/*
 * Holder for a draft's paragraph list, built by Jackson through the annotated constructor from a
 * JSON property named paragraphDtos.
 */
package com.obtazo.nemo.forum;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class DraftDto {
    private final List<ParagraphDto> paragraphDtos;

    public DraftDto(@JsonProperty("paragraphDtos") List<ParagraphDto> paragraphDtos) {
        this.paragraphDtos = paragraphDtos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DraftDto draftDto = (DraftDto) o;

        // A null list equals only another null list, even though getParagraphDtos reports null and
        // empty the same way.
        return paragraphDtos != null ? paragraphDtos.equals(draftDto.paragraphDtos) : draftDto.paragraphDtos == null;
    }

    @Override
    public int hashCode() {
        return paragraphDtos != null ? paragraphDtos.hashCode() : 0;
    }

    public List<ParagraphDto> getParagraphDtos() {
        // Never returns null: a missing field gives an immutable empty list, and a non-null list
        // is returned itself, not copied.
        return paragraphDtos == null ? Collections.<ParagraphDto>emptyList() : paragraphDtos;
    }

    @Override
    public String toString() {
        return "DraftDto{" +
                "paragraphDtos=" + paragraphDtos +
                '}';
    }
}
