/*
 * Collects gametest registrations as TestFunction objects and groups each test into a batch named
 * after the environment it uses. Callers first call registerEnvironment to get a holder, put that
 * holder into a test's TestData, and then call registerTest. functions() hands out a snapshot of
 * the tests collected so far. ensureEmptyTemplate is independent of the rest: it writes a
 * one-block structure under EMPTY_TEMPLATE if the server's template manager does not already have
 * one.
 */
package de.calsator.world.port211.gametest;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Shared server-side registrar for initializer-driven gametests.
 *
 * <p>Tests whose environment holder was not registered here are placed in
 * the default batch.
 */
public final class GameTestRegistrar {
	public static final ResourceLocation EMPTY_TEMPLATE =
			ResourceLocation.withDefaultNamespace("empty");

	private final List<TestFunction> functions = new ArrayList<>();
	/**
	 * Keys are compared by identity. A test's environment is found only if it is the very holder
	 * object returned by registerEnvironment; any other holder, even an equal one, puts the test
	 * in the default batch.
	 */
	private final Map<Holder<TestEnvironmentDefinition<?>>, ResourceLocation> environments =
			new IdentityHashMap<>();

	public Holder<TestEnvironmentDefinition<?>> registerEnvironment(
			ResourceLocation id,
			TestEnvironmentDefinition<?> environment) {
		Holder<TestEnvironmentDefinition<?>> holder = Holder.m_205709_(environment);
		this.environments.put(holder, id);
		return holder;
	}

	public void registerTest(ResourceLocation id, FunctionGameTestInstance instance) {
		TestData<Holder<TestEnvironmentDefinition<?>>> data = instance.info();
		ResourceLocation environment = this.environments.get(data.environment());
		// A registered environment names the batch through name(), so tests sharing one holder
		// share one batch; an unregistered or null environment gives "defaultBatch".
		String batch = environment == null ? "defaultBatch" : name(environment);
		// Rotation.NONE and the two literal 1 arguments are the same for every test, and
		// instance::run is the test body, so the TestFunction calls back into the wrapped
		// consumer.
		this.functions.add(new TestFunction(
				batch,
				name(id),
				data.structure().toString(),
				Rotation.NONE,
				data.maxTicks(),
				data.setupTicks(),
				data.required(),
				1,
				1,
				instance::run));
	}

	public List<TestFunction> functions() {
		// The copy is unmodifiable and is taken at call time, so tests registered later do not
		// appear in a list already returned.
		return List.copyOf(this.functions);
	}

	private static String name(ResourceLocation id) {
		// Joins two parts of the id with a dot and turns each slash in the second part into a dot,
		// so the result has no slashes.
		return id.m_135827_() + "." + id.m_135815_().replace('/', '.');
	}

	public static void ensureEmptyTemplate(MinecraftServer server) {
		// A null server is ignored rather than failing.
		if (server == null) {
			return;
		}
		StructureTemplateManager manager = server.m_236738_();
		// An existing template is left untouched, so repeated calls only write the template once.
		if (manager.m_230407_(EMPTY_TEMPLATE).isPresent()) {
			return;
		}
		// Builds a template of size 1 by 1 by 1 with no entities and one block at 0,0,0, whose
		// state 0 points at the first palette entry, minecraft:air.
		CompoundTag template = new CompoundTag();
		ListTag size = new ListTag();
		size.add(IntTag.m_128679_(1));
		size.add(IntTag.m_128679_(1));
		size.add(IntTag.m_128679_(1));
		template.m_128365_("size", size);
		template.m_128365_("entities", new ListTag());
		ListTag blocks = new ListTag();
		CompoundTag block = new CompoundTag();
		ListTag pos = new ListTag();
		pos.add(IntTag.m_128679_(0));
		pos.add(IntTag.m_128679_(0));
		pos.add(IntTag.m_128679_(0));
		block.m_128365_("pos", pos);
		block.m_128405_("state", 0);
		blocks.add(block);
		template.m_128365_("blocks", blocks);
		ListTag palette = new ListTag();
		CompoundTag air = new CompoundTag();
		air.m_128359_("Name", "minecraft:air");
		palette.add(air);
		template.m_128365_("palette", palette);
		template.m_128405_(
				"DataVersion",
				SharedConstants.m_183709_().m_183476_().m_193006_());
		// The tag is handed to the manager entry for EMPTY_TEMPLATE together with a lookup from
		// the server's registries for Registries.f_256747_.
		manager.m_230359_(EMPTY_TEMPLATE)
				.m_246595_(server.m_206579_().m_255025_(Registries.f_256747_), template);
	}
}
