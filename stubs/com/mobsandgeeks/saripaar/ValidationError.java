// Stand-in for com.mobsandgeeks.saripaar.ValidationError (Saripaar 2.x): a view that failed its rules, with their messages.
package com.mobsandgeeks.saripaar;

public class ValidationError {
    ValidationError() {
    }
}
