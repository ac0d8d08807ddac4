// Stand-in for net.minecraft.server.packs.repository.PackSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

/** Where a pack came from, and whether it is on by default. */
public interface PackSource {
    /** DEFAULT */
    PackSource f_10527_ = () -> true;
    /** BUILT_IN */
    PackSource f_10528_ = () -> true;
    /** FEATURE */
    PackSource f_244201_ = () -> false;
    /** WORLD */
    PackSource f_10529_ = () -> true;
    /** SERVER */
    PackSource f_10530_ = () -> true;

    /** shouldAddAutomatically */
    boolean m_246807_();
}
