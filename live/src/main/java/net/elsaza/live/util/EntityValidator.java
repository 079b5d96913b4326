/*
 * Checks an entity against annotations on its fields before it is saved, using reflection, and
 * throws InvalidEntityException on the first rule broken. It reads every declared field of the
 * class and its superclasses once. @Length and @Pattern are checked in memory. When a field named
 * "id" exists, @Unique fields and @CompositeUnique tag groups are also checked with row-count
 * queries in the current session.
 */
package net.elsaza.live.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.validation.constraints.Pattern;

import net.elsaza.live.InvalidEntityException;
import net.elsaza.live.model.CompositeUnique;
import net.elsaza.live.model.Unique;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.validator.constraints.Length;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityValidator.class);
    private final SessionFactory factory;

    public EntityValidator(SessionFactory factory) {
        this.factory = factory;
    }

    public void validate(Object entity) throws InvalidEntityException {
        Class<?> entityClass = entity.getClass();

        // Field values are read once here, so every constraint checks the same snapshot of the
        // entity.
        List<FieldValue> fields = getFieldValues(entityClass, entity);

        defaultValidate(fields, Length.class, LengthConstraint::new);
        defaultValidate(fields, Pattern.class, PatternConstraint::new);

        // If several classes in the hierarchy declare "id", the subclass's field comes first in
        // the list and wins. Without an id field the uniqueness checks are skipped entirely.
        FieldValue id = fields.stream().filter(field -> field.getName().equals("id")).findFirst().orElse(null);

        if (id != null) {
            defaultValidate(fields, Unique.class, (annotation, field) ->
                    new UniqueConstraint(entityClass, id, Collections.singletonList(field)));

            validateCompositeUnique(entityClass, fields, id);
        }
    }

    private void validateCompositeUnique(Class<?> entityClass, List<FieldValue> fields, FieldValue id) {
        // Groups fields by tag, keeping first-seen order. For example, field a tagged {"x"} and
        // field b tagged {"x","y"} give x=[a,b] and y=[b], which means two queries. A field can
        // belong to several groups.
        Map<String, List<FieldValue>> composite = new LinkedHashMap<>();
        for (FieldValue field : fields) {
            CompositeUnique annotation = field.getAnnotation(CompositeUnique.class);
            if (annotation == null)
                continue;
            for (String tag : annotation.tags())
                composite.computeIfAbsent(tag, (key) -> new ArrayList<>()).add(field);
        }

        for (List<FieldValue> tagFields : composite.values())
            new UniqueConstraint(entityClass, id, tagFields).validate();
    }

    /**
     * Walks from the concrete class up to Object, adding subclass fields before superclass fields.
     */
    private List<FieldValue> getFieldValues(Class<?> entityClass, Object entity) {
        List<FieldValue> fields = new ArrayList<>();
        while (entityClass != null) {
            for (Field field : entityClass.getDeclaredFields())
                fields.add(new FieldValue(field, entity));
            entityClass = entityClass.getSuperclass();
        }
        return fields;
    }

    private static <T extends Constraint, A extends Annotation> void defaultValidate(List<FieldValue> fields, Class<A> clazz, BiFunction<A, FieldValue, T> convert) {
        fields.forEach(field -> {
            A annotation = field.getAnnotation(clazz);
            if (annotation != null)
                convert.apply(annotation, field).validate();
        });
    }

    private interface Constraint {
        void validate() throws InvalidEntityException;
    }

    private class UniqueConstraint implements Constraint {
        private final Class<?> entityClass;
        private final FieldValue id;
        private final List<FieldValue> fields;

        public UniqueConstraint(Class<?> entityClass, FieldValue id, List<FieldValue> fields) {
            this.entityClass = entityClass;
            this.id = id;
            this.fields = fields;
        }

        @Override
        public void validate() throws InvalidEntityException {
            // Builds one query that asks whether another row has the same combination of values in
            // these fields.
            Criteria criteria = factory.getCurrentSession().createCriteria(entityClass);

            for(FieldValue field : fields) {
                Object value = field.getValue();
                // A null value is matched with IS NULL, because an equality test against null
                // would never match. Non-null values are compared without regard to case, so "Bob"
                // clashes with "bob".
                if (value == null)
                    criteria = criteria.add(Restrictions.isNull(field.getName()));
                else
                    criteria = criteria.add(Restrictions.eq(field.getName(), value).ignoreCase());
            }

            // For a saved entity its own row is excluded, so saving it again without changes
            // passes. A new entity has a null id, so any matching row counts as a clash.
            if (id.getValue() != null)
                criteria = criteria.add(Restrictions.ne(id.getName(), id.getValue()));

            criteria.setProjection(Projections.rowCount());
            // COMMIT flush mode stops this query from flushing pending session changes before it
            // counts.
            criteria.setFlushMode(FlushMode.COMMIT);

            long count = ((Number)criteria.uniqueResult()).intValue();
            if (count > 0)
                throw new InvalidEntityException(String.format((Locale) null, "The value %s is already being used", fields.stream().map(field -> String.valueOf(field.getValue())).collect(Collectors.joining(", "))));
        }
    }

    private static class PatternConstraint implements Constraint {
        private final Pattern pattern;
        private final FieldValue value;

        public PatternConstraint(Pattern pattern, FieldValue value) {
            this.pattern = pattern;
            this.value = value;
        }

        @Override
        public void validate() throws InvalidEntityException {
            // The regex is compiled again on every check. matches() requires the whole string to
            // match, not just part of it.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(this.pattern.regexp());

            String string = value.getStringValue();
            // A null value passes. A field whose type is not String-compatible throws from
            // getStringValue() instead.
            if (string != null && !pattern.matcher(string).matches())
                throw new InvalidEntityException("The value " + value.getValue() + " is not valid for field " + value.getName());
        }
    }

    private static class LengthConstraint implements Constraint {
        private final Length length;
        private final FieldValue value;

        public LengthConstraint(Length length, FieldValue value) {
            this.length = length;
            this.value = value;
        }

        @Override
        public void validate() throws InvalidEntityException {
            String string = value.getStringValue();
            if (string != null) {
                // The maximum is checked before the minimum. With @Length(min=2, max=5), "abcdef"
                // is too long, "a" is too short, and null passes both checks.
                if (string.length() > length.max())
                    throw new InvalidEntityException("The value is too long for field " + value.getName());
                if (string.length() < length.min())
                    throw new InvalidEntityException("The value is too short for field " + value.getName());
            }
        }
    }

    private static class FieldValue {
        private final Field field;
        private final Object value;

        public FieldValue(Field field, Object entity) {
            this.field = field;
            try {
                // setAccessible lets private entity fields be read. A failed read is logged and
                // turned into InvalidEntityException.
                field.setAccessible(true);
                this.value = field.get(entity);
            } catch (IllegalAccessException e) {
                LOGGER.warn("Could not access field value for {} on {}", field.getDeclaringClass(), entity);
                throw new InvalidEntityException("The field " + field.getName() + " could not be accessed in " + field.getDeclaringClass().getName());
            }
        }

        public String getStringValue() {
            // Accepts fields whose declared type String can be assigned to, such as String, Object
            // or CharSequence, as long as the value held is null or a String. Anything else
            // throws.
            if (field.getType().isAssignableFrom(String.class) && (value == null || value instanceof String))
                return (String) value;
            throw new InvalidEntityException("The field " + field.getName() + " must be a string");
        }

        public Object getValue() {
            return value;
        }

        public String getName() {
            return field.getName();
        }

        public <T extends Annotation> T getAnnotation(Class<T> clazz) {
            return field.getAnnotation(clazz);
        }

        @Override
        public String toString() {
            return field.getName() + "=" + value;
        }
    }
}
