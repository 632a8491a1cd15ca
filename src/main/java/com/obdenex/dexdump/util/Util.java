/*
 * Converts dex type descriptors such as "Lcom/example/Foo;" into readable package, class and type
 * names, and appends colored text to a TextView. It also exposes a static BaksmaliOptions field
 * that none of these methods use.
 */
package com.obdenex.dexdump.util;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.jf.baksmali.BaksmaliOptions;

public class Util {

    public static BaksmaliOptions options;
    // parses the package name from a fully qualified class name
    public static String getDotPackageNameFromFullClassName(String dexFullClassName) {
        // The package is the text between the leading character and the last slash, e.g.
        // "Lcom/example/Foo;" gives "com/example" and then "com.example".
        int ind = dexFullClassName.lastIndexOf("/");
        if(ind >= 0){
            String packageNameBeforeStrip = dexFullClassName.substring(1, ind);
            return packageNameBeforeStrip.replaceAll("/", ".");
        }
        else{
            // With no slash, the first and last characters are stripped, e.g. "LFoo;" gives "Foo".
            return dexFullClassName.substring(1, dexFullClassName.length() - 1);
        }

    }

    public static String getClassNameFromFullClassName(String dexFullClassName){
        int ind = dexFullClassName.lastIndexOf("/");
        if(ind >= 0){
            // Keeps the text after the last slash and drops the final character, e.g.
            // "Lcom/example/Foo;" gives "Foo".
            return dexFullClassName.substring(ind + 1, dexFullClassName.length() - 1);
        }
        else{
            if(dexFullClassName.charAt(0) == 'L' && dexFullClassName.charAt(dexFullClassName.length() - 1) == ';')
                return dexFullClassName.substring(1, dexFullClassName.length() - 1);
            else
                return dexFullClassName.replaceAll("/", ".");
        }
    }





    /**
     * Exact matches cover primitive descriptors and one-level primitive arrays; every other string
     * falls through to the object cases at the end.
     */
    public static String getDotTypeNameFromFullTypeName(String dexFullTypeName){
        if(dexFullTypeName.equals("I")){
            return "int";
        }
        else if(dexFullTypeName.equals("[I")){
            return "int[]";
        }
        else if(dexFullTypeName.equals("J")){
            return "long";
        }
        else if(dexFullTypeName.equals("[J")){
            return "long[]";
        }
        else if(dexFullTypeName.equals("S")){
            return "short";
        }
        else if(dexFullTypeName.equals("[S")){
            return "short[]";
        }
        else if(dexFullTypeName.equals("B")){
            return "byte";
        }
        else if(dexFullTypeName.equals("[B")){
            return "byte[]";
        }
        else if(dexFullTypeName.equals("C")){
            return "char";
        }
        else if(dexFullTypeName.equals("[C")){
            return "char[]";
        }
        else if(dexFullTypeName.equals("F")){
            return "float";
        }
        else if(dexFullTypeName.equals("[F")){
            return "float[]";
        }
        else if(dexFullTypeName.equals("D")){
            return "double";
        }
        else if(dexFullTypeName.equals("[D")){
            return "double[]";
        }
        else if(dexFullTypeName.equals("Z")){
            return "Boolean";
        }
        else if(dexFullTypeName.equals("[Z")){
            return "Boolean[]";
        }
        else if(dexFullTypeName.equals("V")){
            return "void";

        }
        else{
            // An object descriptor loses its L and ; and its slashes become dots, e.g.
            // "Ljava/lang/String;" gives "java.lang.String".
            if(dexFullTypeName.charAt(0) == 'L' && dexFullTypeName.charAt(dexFullTypeName.length() - 1) == ';'){
                return dexFullTypeName.substring(1, dexFullTypeName.length() - 1).replaceAll("/", ".");
            }
            else if(dexFullTypeName.charAt(0) == '[' && dexFullTypeName.charAt(dexFullTypeName.length() - 1) == ';'){
                // Skips the "[L" prefix and appends "[]", e.g. "[Ljava/lang/String;" gives
                // "java.lang.String[]".
                return dexFullTypeName.substring(2, dexFullTypeName.length() - 1).replaceAll("/", ".") + "[]";
            }
            // Anything else, such as "[[I", comes back with only its slashes turned into dots.
            return dexFullTypeName.replaceAll("/", ".");
        }
    }


    /**
     * The length is taken before and after the append, so the span covers exactly the new text and
     * earlier spans keep their colors.
     */
    public static void appendColoredText(TextView tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        // TextView.append puts the view on an editable buffer, which is Spannable, so this cast
        // holds after the append.
        Spannable spannableText = (Spannable) tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }
}
