// Stand-in for de.ixvenia.nvidiadlss.ThirdPersonDlaaSequenceDriver (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.nvidiadlss;

public class ThirdPersonDlaaSequenceDriver {
}
