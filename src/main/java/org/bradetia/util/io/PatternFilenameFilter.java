package org.bradetia.util.io;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Accepts the file names that contain a match of a Perl5 pattern (ORO).
 */
public class PatternFilenameFilter implements FilenameFilter {

    private final Pattern pattern;

    /**
     * @param pattern the compiled pattern
     * @throws MalformedPatternException not thrown by this form; declared like the
     *                                   String form, which callers handle alike
     */
    public PatternFilenameFilter(Pattern pattern) throws MalformedPatternException {
        this.pattern = pattern;
    }

    /**
     * @param regex a Perl5 regular expression
     * @throws MalformedPatternException the expression is invalid
     */
    public PatternFilenameFilter(String regex) throws MalformedPatternException {
        this(new Perl5Compiler().compile(regex));
    }

    @Override
    public boolean accept(File dir, String name) {
        // Perl5Matcher is not thread-safe, so each call gets its own.
        return new Perl5Matcher().contains(name, pattern);
    }
}
