/*
 * Hooks the very end of the DamageAssemblies static initializer and passes that class's resolver
 * map, with the class itself, to TuerSchaden.resolver. By then the rest of the initializer has
 * run.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.TuerSchaden;
import de.ixvenia.dtccore.api.DamageAssemblyResolver;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;

import java.util.Map;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DamageAssemblies.class)
public abstract class SchadenGruppenMixin {
	@Shadow
	@Final
	private static Map<Identifier, DamageAssemblyResolver> RESOLVERS;

	/**
	 * With require = 0, loading continues without error if the initializer cannot be matched, and
	 * TuerSchaden.resolver is simply not called from here.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
	private static void b7leistung$spiegel(CallbackInfo info) {
		TuerSchaden.resolver(RESOLVERS, DamageAssemblies.class);
	}
}
