// Stand-in for the Siren update-prompt library, which no registry here serves: how often a
// check may prompt.
package com.eggheadgames.siren;

public enum SirenVersionCheckType {
    /** Prompt on every check that finds a newer version. */
    IMMEDIATELY,
    /** Prompt at most once in seven days. */
    WEEKLY
}
