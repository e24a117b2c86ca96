// Stand-in for com.mobsandgeeks.saripaar.Validator (Saripaar 2.x): checks the controller's annotated TextView fields.
package com.mobsandgeeks.saripaar;

import android.view.View;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.annotation.Password;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Validator {

    public interface ValidationListener {
        void onValidationSucceeded();

        void onValidationFailed(List<ValidationError> errors);
    }

    private final Object controller;
    private ValidationListener listener;

    /** controller: the object (fragment, activity) whose fields carry the rule annotations. */
    public Validator(Object controller) {
        this.controller = controller;
    }

    public void setValidationListener(ValidationListener listener) {
        this.listener = listener;
    }

    /** Runs every rule now and reports to the listener on this thread. */
    public void validate() {
        if (listener == null) {
            throw new IllegalStateException("No ValidationListener set.");
        }
        List<ValidationError> errors = new ArrayList<>();
        for (Class<?> c = controller.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Password password = field.getAnnotation(Password.class);
                if (password == null) {
                    continue;
                }
                View view = viewOf(field);
                CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
                if (text == null || text.length() < password.min()) {
                    errors.add(new ValidationError());
                }
            }
        }
        if (errors.isEmpty()) {
            listener.onValidationSucceeded();
        } else {
            listener.onValidationFailed(errors);
        }
    }

    private View viewOf(Field field) {
        try {
            field.setAccessible(true);
            return (View) field.get(controller);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field.getName(), e);
        }
    }
}
