package grill24.fishtastic.data;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;

/** A story quest is done once; a daily is offered for one game day. */
public enum QuestCategory implements StringRepresentable {
    STORY,
    DAILY;

    public static final Codec<QuestCategory> CODEC = StringRepresentable.fromEnum(QuestCategory::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
