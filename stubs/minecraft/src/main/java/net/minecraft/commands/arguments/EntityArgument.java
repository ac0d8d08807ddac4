// Stand-in for net.minecraft.commands.arguments.EntityArgument (outside code that cannot be had here): a player or entity argument: a name, @s (the one running the command) or @p (the nearest player); for an entity also a UUID or the entity id the host prints.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType f_91436_ = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType f_91439_ = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType f_91440_ = new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));

    private EntityArgument() {
    }

    /** One entity. */
    public static EntityArgument m_91449_() {
        return new EntityArgument();
    }

    /** The entity the argument names, when the command runs. */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSingleEntity(context.getSource());
    }

    /** One player. */
    public static EntityArgument m_91466_() {
        // The player form is the same kind of object as the entity form here, so nothing limits it
        // to players when parsing; the game's player argument rejects selectors that can match
        // other entities.
        return new EntityArgument();
    }

    /** The player the argument names, when the command runs. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // Only @s and @p are read, with no [options] after them; the game also accepts @a, @e
            // and @r and selector options.
            if (reader.canRead() && (reader.peek() == 's' || reader.peek() == 'p')) {
                char kind = reader.read();
                return new Selector("@" + kind);
            }
            reader.setCursor(start);
            throw f_91440_.createWithContext(reader);
        }
        String text = reader.readUnquotedString();
        if (text.isEmpty() || text.length() > 16 && !text.contains("-")) {
            reader.setCursor(start);
            throw f_91440_.createWithContext(reader);
        }
        return new Selector(text);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p"));
        if (context.getSource() instanceof SharedSuggestionProvider provider) names.addAll(provider.m_5982_());
        return SharedSuggestionProvider.m_82970_(names, builder);
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "0123", "@s", "@p");
    }

    /** What was typed, resolved against the players (and the entities) when the command runs. */
    public record Selector(String text) {
        /** The player the selector names; else the entity with the UUID or the id typed, in any level. */
        public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
            if (text.equals("@s")) return source.m_81374_();
            try {
                return findSinglePlayer(source);
            } catch (CommandSyntaxException notAPlayer) {
                if (source.m_81377_() == null) throw f_91439_.create();
            }
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                // Digits are looked up as an entity's numeric id, which the game's selector does
                // not do; there a plain word is a player name or a UUID.
                Entity entity = text.matches("\\d{1,9}") ? level.m_6815_(Integer.parseInt(text)) : uuid(level);
                if (entity != null) return entity;
            }
            throw f_91439_.create();
        }

        private Entity uuid(ServerLevel level) {
            try {
                return level.m_8791_(java.util.UUID.fromString(text));
            } catch (IllegalArgumentException notAUuid) {
                return null;
            }
        }

        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (text.equals("@s")) return source.m_81375_();
            if (source.m_81377_() == null) throw f_91436_.create();
            List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
            if (text.equals("@p")) {
                Vec3 origin = source.m_81371_();
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : players) {
                    double distance = origin == null ? 0.0D : player.m_20182_().distanceToSqr(origin);
                    if (distance < best) {
                        best = distance;
                        nearest = player;
                    }
                }
                if (nearest == null) throw f_91436_.create();
                return nearest;
            }
            ServerPlayer named = source.m_81377_().m_6846_().m_11255_(text);
            if (named == null) throw f_91436_.create();
            return named;
        }
    }
}
